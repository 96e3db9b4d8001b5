package app.context

import types.g0_2
import kc.f_2
import lb.a_2

class DeclarationContext(
        private val declarationDescriptor: a_2,
        receiverType: g0_2,
        ctx: f_2?,
        contextDescriptor: ContextDescriptor?,
) : ReceiverContextBase(receiverType, contextDescriptor), ContextProvider {

        override val context = ctx

        fun getDeclarationDescriptor(): a_2 = this.declarationDescriptor
        /**
         * Unlike ClassContext, this prints only the declaration descriptor and omits the receiver
         * type.
         */
        override fun toString(): String = "Cxt { ${this.getDeclarationDescriptor()} }"

}
