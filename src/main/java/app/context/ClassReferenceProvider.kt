/*
 * A context descriptor that can return the class descriptor it names.
 */
package app.context

import lb.ClassDescriptor

interface ClassReferenceProvider: ContextDescriptor {
    fun getClassDescriptor(): ClassDescriptor
}
