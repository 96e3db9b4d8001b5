/*
 * Records one level of type-alias expansion: the alias, its arguments, and a map from each alias
 * parameter's original descriptor to its argument, chained to enclosing levels through the parent
 * link.
 */
package types

import descriptors.TypeAliasDescriptor
import descriptors.TypeParameterDescriptor

class TypeAliasExpander
private constructor(
    private val parent: TypeAliasExpander?,
    val typeAliasDescriptor: TypeAliasDescriptor,
    val arguments: List<TypeArgument>,
    private val substitution: Map<TypeParameterDescriptor, TypeArgument>,
) {
    fun substituteConstructor(constructor: TypeConstructor): TypeArgument? {
        val descriptor = constructor.declarationDescriptor()
        // Only type-parameter constructors are substituted; any other constructor, or a parameter
        // absent from the map, gives null.
        return if (descriptor is TypeParameterDescriptor) substitution[descriptor] else null
    }

    fun containsDescriptor(descriptor: TypeAliasDescriptor): Boolean {
        if (typeAliasDescriptor == descriptor) return true
        // Walks up the parent chain, so true means the alias appears at this or any enclosing
        // level.
        return parent?.containsDescriptor(descriptor) ?: false
    }

    companion object FACTORY {
        fun create(parent: TypeAliasExpander?, typeAliasDescriptor: TypeAliasDescriptor, arguments: List<TypeArgument>): TypeAliasExpander {
            // zip stops at the shorter list, so with two parameters and one argument only the
            // first parameter is mapped.
            val substitution =
                typeAliasDescriptor
                    .typeConstructor
                    .parameters
                    .map(TypeParameterDescriptor::original)
                    .zip(arguments)
                    .toMap()
            return TypeAliasExpander(parent, typeAliasDescriptor, arguments, substitution)
        }
    }
}
