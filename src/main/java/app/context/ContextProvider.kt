package app.context

import kc.f_2

/**
 * A receiver that carries the name of its context, if any.
 */
interface ContextProvider {
    val context: f_2?
}
