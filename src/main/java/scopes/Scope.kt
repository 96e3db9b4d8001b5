/*
 * A scope is only its name, which toString returns; Unspecified is one shared instance, exposed to
 * Java as a static field.
 */
package scopes

/**
 * A named scope; Unspecified stands for no scope at all.
 */
open class Scope(val name: String) {
    override fun toString(): String = name

    companion object {
        @JvmField
        val Unspecified = Scope("Unspecified")
    }
}
