/*
 * Base receiver that holds a simple type and the descriptor it came from.
 */
package app.context

import types.SimpleType

/**
 * A receiver of the given type; original is the receiver it was derived from, or itself.
 */
abstract class ReceiverContextBase(receiverType: SimpleType, original: ContextDescriptor?) : ContextDescriptor {
    override val type: SimpleType = receiverType
    /**
     * A null argument falls back to this, so original is never null.
     */
    val original: ContextDescriptor = original ?: this
}
