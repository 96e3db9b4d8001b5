/*
 * Declares the shapes that type code passes around. TypeArgument and ExtraInfo are empty markers,
 * TypeConstructor exposes its declaration (as Any?, so possibly null) and its parameters, and
 * TypeUsageKind tells supertype use from ordinary use.
 */
package types

import descriptors.TypeParameterDescriptor

/**
 * A type argument given to an alias.
 */
interface TypeArgument

/**
 * A type's constructor: what declares it, and its type parameters.
 */
interface TypeConstructor {
    fun declarationDescriptor(): Any?

    val parameters: List<TypeParameterDescriptor>
}

/**
 * How a type is used where it appears.
 */
enum class TypeUsageKind {
    SUPERTYPE, COMMON
}

/**
 * Further facts that a type usage carries.
 */
interface ExtraInfo
