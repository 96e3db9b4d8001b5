/*
 * Holds a usage kind, an optional type-parameter set and extra info in private fields. Every open
 * member and hashCode throws NullPointerException unless a subclass overrides it.
 */
package types

import descriptors.TypeParameterDescriptor

open class TypeUsage(private val howThisTypeIsUsed: TypeUsageKind, private val typeParameterSet: Set<TypeParameterDescriptor>?, private val extraInfo: ExtraInfo?) {
    open val usage: TypeUsageKind
        get() = throw NullPointerException()

    open val typeParameters: Set<TypeParameterDescriptor>
        get() = throw NullPointerException()

    open fun withTypeParameter(typeParameter: TypeParameterDescriptor): TypeUsage {
        throw NullPointerException()
    }

    open val extra: ExtraInfo
        get() = throw NullPointerException()

    override fun hashCode(): Int {
        throw NullPointerException()
    }
}
