/*
 * Each receiver implementation exposes the Kotlin type it stands for.
 */
package app.context

import types.KotlinType

/**
 * A receiver: something whose members can be called without naming it, known by its type.
 */
interface ContextDescriptor {
    val type: KotlinType
}
