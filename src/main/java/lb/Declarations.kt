package lb

import types.o0_2

/**
 * A declaration.
 */
interface a_2

/**
 * A class declaration; r() is its default type.
 */
interface e_2 : a_2 {
    fun r(): o0_2
}

/**
 * A callable member; a_2 tells how it came to be.
 */
interface b_2 : a_2 {
    enum class a_2 {
        DECLARATION, FAKE_OVERRIDE, DELEGATION, SYNTHESIZED
    }
}

/**
 * A function: u() is its modality, d() its visibility, k() its source.
 */
interface z0_2 : b_2 {
    fun u(): Any

    fun d(): Any

    fun k(): Any
}

/**
 * A property, known by its name.
 */
interface u0_2 : b_2 {
    val name: String
}
