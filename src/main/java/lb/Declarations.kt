/*
 * Declares the descriptor types. Every descriptor is a DeclarationDescriptor. Classes expose their
 * default KotlinType, and functions and properties extend CallableMemberDescriptor, whose Kind
 * enum has four values. Functions return modality, visibility and source untyped, as Any.
 */
package lb

import types.KotlinType

/**
 * A declaration.
 */
interface DeclarationDescriptor

/**
 * A class declaration, with its default type.
 */
interface ClassDescriptor : DeclarationDescriptor {
    fun defaultType(): KotlinType
}

/**
 * A callable member; Kind tells how it came to be.
 */
interface CallableMemberDescriptor : DeclarationDescriptor {
    enum class Kind {
        DECLARATION, FAKE_OVERRIDE, DELEGATION, SYNTHESIZED
    }
}

/**
 * A function, with its modality, visibility and source.
 */
interface FunctionDescriptor : CallableMemberDescriptor {
    fun modality(): Any

    fun visibility(): Any

    fun source(): Any
}

/**
 * A property, known by its name.
 */
interface PropertyDescriptor : CallableMemberDescriptor {
    val name: String
}
