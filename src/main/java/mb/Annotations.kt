/*
 * Describes annotation sets; empty() returns the same shared object on every call, and its isEmpty
 * is always true.
 */
package mb

/**
 * The annotations of a declaration; empty() gives the empty set.
 */
interface Annotations {
    val isEmpty: Boolean

    companion object {
        private val EMPTY = object : Annotations {
            override val isEmpty = true
        }

        fun empty(): Annotations = EMPTY
    }
}

/**
 * A declaration that carries annotations.
 */
interface Annotated {
    val annotations: Annotations
}
