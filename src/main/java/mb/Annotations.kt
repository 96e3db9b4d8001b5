package mb

/**
 * The annotations of a declaration; w1.b() gives the empty set.
 */
interface g_2 {
    val isEmpty: Boolean

    companion object w1 {
        private val EMPTY = object : g_2 {
            override val isEmpty = true
        }

        fun b(): g_2 = EMPTY
    }
}

/**
 * A declaration that carries annotations.
 */
interface c_2 {
    val annotations: g_2
}
