package app.property

import lb.CallableMemberDescriptor
import lb.ClassDescriptor
import lb.PropertyDescriptor
import mb.Annotations

/**
 * A property declared in a class.
 */
open class PropertyDescriptorImpl(
    val containingDeclaration: ClassDescriptor,
    val annotations: Annotations,
    val modality: Any,
    val visibility: Any,
    val isVar: Boolean,
    val name: String,
    val source: Any,
    val original: PropertyDescriptor?,
    val kind: CallableMemberDescriptor.Kind,
    val isLateInit: Boolean,
    val extraInfo: Any?
)
