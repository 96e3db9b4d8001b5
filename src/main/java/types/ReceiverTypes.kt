/*
 * Two empty marker interfaces, in which every SimpleType is also a KotlinType.
 */
package types

/**
 * A type (KotlinType) and a simple, non-flexible type (SimpleType) of the declarations that app.context
 * describes.
 */
interface KotlinType

interface SimpleType : KotlinType
