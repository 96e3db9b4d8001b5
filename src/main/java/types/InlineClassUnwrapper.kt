/*
 * Peels inline-class wrappers off a type until a non-inline type is reached. Type parameters are
 * followed through their representative upper bound, and inline classes through their underlying
 * type. A visited set of type constructors is shared across the recursion, and revisiting any
 * constructor makes the whole lookup return null. The outer type's nullability is carried onto the
 * result at each level.
 */
package types

import typemodel.SimpleTypeMarker
import typemodel.TypeConstructorMarker
import typemodel.TypeMarker

/**
 * Starts the recursion with a fresh visited set, so each call tracks cycles on its own.
 */
fun TypeSystemContext.findUnderlyingType(inlineClassType: TypeMarker): TypeMarker? {
    return findUnderlyingTypeRec(this, inlineClassType, HashSet())
}

private fun findUnderlyingTypeRec(context: TypeSystemContext, type: TypeMarker, visited: HashSet<TypeConstructorMarker>): TypeMarker? {
    val klass = context.typeConstructor(type)
    if(!visited.add(klass)) {
        // Constructor already visited: the type refers to itself, so there is no result
        return null
    }
    var inlineClassProperty = context.typeParameterClassifier(klass)
    if(inlineClassProperty != null) {
        val propertyType = context.representativeUpperBound(inlineClassProperty)
        val underlyingProperty = findUnderlyingTypeRec(context, propertyType, visited) ?: return null
        // True when the bound is itself an inline class or a primitive simple type.
        val propertyTypeIsNullable =
                context.isInlineClass(context.typeConstructor(propertyType)) || propertyType is SimpleTypeMarker && context.isPrimitiveType(propertyType)
        return when {
            underlyingProperty is SimpleTypeMarker && context.isPrimitiveType(underlyingProperty) &&
                    context.isNullableType(type) && propertyTypeIsNullable -> context.makeNullable(propertyType)

            // The unwrapped type is kept as is when it is already nullable or when the outer type
            // is not marked nullable; otherwise it is made nullable.
            context.isNullableType(underlyingProperty) || !context.isMarkedNullable(type) -> underlyingProperty

            else -> context.makeNullable(underlyingProperty)
        }
    }
    else if(context.isInlineClass(klass)) {
        val startingProperty = context.underlyingType(type) ?: return null
        val propertyTypeOriginalType = findUnderlyingTypeRec(context, startingProperty, visited) ?: return null

        return when {
            !context.isNullableType(type) -> propertyTypeOriginalType

            // A nullable inline type over a nullable or primitive type is returned unchanged
            // rather than unwrapped.
            context.isNullableType(propertyTypeOriginalType) || (propertyTypeOriginalType is SimpleTypeMarker && context.isPrimitiveType(
                propertyTypeOriginalType
            )) -> type

            else -> context.makeNullable(propertyTypeOriginalType)
        }
    }

    return type
}
