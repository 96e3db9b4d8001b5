package app.property

import mb.c_2

/**
 * Adds one Boolean flag, isDefault, on top of c_2.
 */
interface PropertyAccessor : c_2 {
    val isDefault: Boolean
}
