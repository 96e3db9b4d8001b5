package app.context

import lb.e_2

interface ClassReferenceProvider: ContextDescriptor {
    /**
     * ClassReference makes this final and returns its constructor argument.
     */
    fun getClassDescriptor(): e_2
}
