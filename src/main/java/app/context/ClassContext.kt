package app.context

import types.g0_2
import kc.f_2
import lb.e_2

class ClassContext(
        private val classDescriptor: e_2,
        receiverType: g0_2,
        ctx: f_2?,
        contextDescriptor: ContextDescriptor?
) : ReceiverContextBase(receiverType, contextDescriptor), ContextProvider {

    override val context = ctx

    /**
     * Prints the receiver type first, then the class descriptor in braces.
     */
    override fun toString(): String = "${this.type}: Ctx { ${this.classDescriptor} }"

}
