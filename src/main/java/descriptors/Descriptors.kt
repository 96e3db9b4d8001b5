/*
 * Two read-only views for type code: an alias exposes its type constructor, and a type parameter
 * exposes the declaration it came from.
 */
package descriptors

import types.TypeConstructor

interface TypeAliasDescriptor {
    val typeConstructor: TypeConstructor
}

interface TypeParameterDescriptor {
    /**
     * The declared parameter that this one was substituted from, or itself.
     */
    val original: TypeParameterDescriptor
}
