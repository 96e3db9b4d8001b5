package app.context

import types.o0_2
import lb.e_2

open class ClassReference(
    private val classDescriptor: e_2,
    root: ClassReference?
): ContextDescriptor, ClassReferenceProvider {

    // Falls back to this reference when no original is given
    private val root = root ?: this
    private val descriptor = classDescriptor

    override val type: o0_2 get() = classDescriptor.r()


    /**
     * Equality and hashCode use only classDescriptor, so two references with different roots still
     * match; any non-ClassReference compares unequal.
     */
    override fun equals(other: Any?): Boolean {
        return classDescriptor == (other as? ClassReference)?.classDescriptor
    }

    override fun hashCode(): Int {
        return classDescriptor.hashCode()
    }

    override fun toString(): String = "Class{${this.type}}"

    final override fun getClassDescriptor(): e_2 {
        return classDescriptor
    }
}
