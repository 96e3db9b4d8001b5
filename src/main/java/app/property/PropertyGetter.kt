/*
 * Builds a property descriptor from a getter method and an optional setter. Modality, visibility
 * and source come from the getter, and the name comes from the overridden property. The flag after
 * visibility is true only when a setter is given.
 */
package app.property

import lb.CallableMemberDescriptor
import lb.ClassDescriptor
import lb.PropertyDescriptor
import lb.FunctionDescriptor
import mb.Annotations

class PropertyGetter constructor(
        ownerDescriptor: ClassDescriptor,
        getterMethod: FunctionDescriptor,
        setterMethod: FunctionDescriptor?,
        overriddenProperty: PropertyDescriptor,
) : PropertyDescriptorImpl(
        ownerDescriptor,
        Annotations.empty(),
        getterMethod.modality(),
        getterMethod.visibility(),
        setterMethod != null,
        overriddenProperty.name,
        getterMethod.source(),
        null,
        CallableMemberDescriptor.Kind.DECLARATION,
        false,
        null
)
{
        private val getter = getterMethod
        private val setter = setterMethod
        private val overriddenProperty = overriddenProperty
}
