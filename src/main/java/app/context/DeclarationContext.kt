/*
 * Holds a declaration descriptor with a receiver type, an optional context name and an optional
 * outer descriptor. The name is exposed through ContextProvider and the descriptor through its
 * getter.
 */
package app.context

import types.SimpleType
import kc.Name
import lb.DeclarationDescriptor

class DeclarationContext(
        private val declarationDescriptor: DeclarationDescriptor,
        receiverType: SimpleType,
        ctx: Name?,
        contextDescriptor: ContextDescriptor?,
) : ReceiverContextBase(receiverType, contextDescriptor), ContextProvider {

        override val context = ctx

        fun getDeclarationDescriptor(): DeclarationDescriptor = this.declarationDescriptor
        override fun toString(): String = "Cxt { ${this.getDeclarationDescriptor()} }"

}
