package x9

/**
 * A div: i() gives its extensions, or null when it declares none.
 */
interface u2_2 {
    fun i(): List<Any>?
}
