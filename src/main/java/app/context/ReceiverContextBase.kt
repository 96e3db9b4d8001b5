package app.context

import types.g0_2

/**
 * A receiver of the given type; original is the receiver it was derived from, or itself.
 */
abstract class ReceiverContextBase(receiverType: g0_2, original: ContextDescriptor?) : ContextDescriptor {
    override val type: g0_2 = receiverType
    val original: ContextDescriptor = original ?: this
}
