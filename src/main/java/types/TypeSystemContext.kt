/*
 * Lets unwrapping code question a type system through markers, without knowing the concrete type
 * classes. Callers get a type's constructor and check whether it is a type parameter, whose
 * representative upper bound they can then read, or an inline class. They can also test
 * nullability and primitiveness, make a type nullable, and read an inline class's underlying type.
 */
package types

import typemodel.SimpleTypeMarker
import typemodel.TypeConstructorMarker
import typemodel.TypeMarker
import typemodel.TypeParameterMarker

/**
 * What a type system answers about its types, as the inline-class unwrapping asks it.
 */
interface TypeSystemContext {
    fun typeConstructor(type: TypeMarker): TypeConstructorMarker

    /**
     * The type parameter that the constructor stands for, or null when it is not one.
     */
    fun typeParameterClassifier(constructor: TypeConstructorMarker): TypeParameterMarker?

    fun representativeUpperBound(parameter: TypeParameterMarker): TypeMarker

    fun isInlineClass(constructor: TypeConstructorMarker): Boolean

    fun isPrimitiveType(type: SimpleTypeMarker): Boolean

    /**
     * Whether the type can hold null, by its mark or through its bounds.
     */
    fun isNullableType(type: TypeMarker): Boolean

    /**
     * Unlike isNullableType, this looks only at the type's own nullable mark and not at its
     * bounds.
     */
    fun isMarkedNullable(type: TypeMarker): Boolean

    fun makeNullable(type: TypeMarker): TypeMarker

    /**
     * The type of the inline class's single value, or null when it has none.
     */
    fun underlyingType(type: TypeMarker): TypeMarker?
}
