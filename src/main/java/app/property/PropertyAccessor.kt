package app.property

import mb.Annotated

/**
 * Adds one Boolean flag, isDefault, on top of Annotated.
 */
interface PropertyAccessor : Annotated {
    val isDefault: Boolean
}
