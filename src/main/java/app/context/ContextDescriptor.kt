package app.context

import types.o0_2

/**
 * A receiver: something whose members can be called without naming it, known by its type.
 */
interface ContextDescriptor {
    val type: o0_2
}
