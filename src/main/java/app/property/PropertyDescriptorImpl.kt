package app.property

import lb.b_2
import lb.e_2
import lb.u0_2
import mb.g_2

/**
 * A property declared in a class.
 */
open class PropertyDescriptorImpl(
    val containingDeclaration: e_2,
    val annotations: g_2,
    val modality: Any,
    val visibility: Any,
    val isVar: Boolean,
    val name: String,
    val source: Any,
    val original: u0_2?,
    val kind: b_2.a_2,
    val isLateInit: Boolean,
    val extraInfo: Any?
)
