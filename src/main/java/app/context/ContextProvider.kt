/*
 * Adds an optional context name to a receiver description.
 */
package app.context

import kc.Name

/**
 * A receiver that carries the name of its context, if any.
 */
interface ContextProvider {
    val context: Name?
}
