/*
 * Wraps a class descriptor as a context descriptor whose type is the class's default type.
 * Equality and hashing use only the descriptor, so two references to the same class compare equal.
 */
package app.context

import types.KotlinType
import lb.ClassDescriptor

open class ClassReference(
    private val classDescriptor: ClassDescriptor,
    root: ClassReference?
): ContextDescriptor, ClassReferenceProvider {

    // Falls back to this reference when no original is given
    private val root = root ?: this
    private val descriptor = classDescriptor

    override val type: KotlinType get() = classDescriptor.defaultType()


    override fun equals(other: Any?): Boolean {
        return classDescriptor == (other as? ClassReference)?.classDescriptor
    }

    override fun hashCode(): Int {
        return classDescriptor.hashCode()
    }

    override fun toString(): String = "Class{${this.type}}"

    final override fun getClassDescriptor(): ClassDescriptor {
        return classDescriptor
    }
}
