/*
 * Pairs a class descriptor with a receiver type, an optional context name and an optional outer
 * descriptor, and exposes the name through ContextProvider.
 */
package app.context

import types.SimpleType
import kc.Name
import lb.ClassDescriptor

class ClassContext(
        private val classDescriptor: ClassDescriptor,
        receiverType: SimpleType,
        ctx: Name?,
        contextDescriptor: ContextDescriptor?
) : ReceiverContextBase(receiverType, contextDescriptor), ContextProvider {

    override val context = ctx

    override fun toString(): String = "${this.type}: Ctx { ${this.classDescriptor} }"

}
