/*
 * The only member is extensions(), and callers must check it for null before iterating it.
 */
package x9

/**
 * A div: extensions() gives its extensions, or null when it declares none.
 */
interface DivBase {
    fun extensions(): List<Any>?
}
