package app.property

import lb.b_2
import lb.e_2
import lb.u0_2
import lb.z0_2
import mb.g_2

/**
 * The flag passed to the base is true only when a setter was given, and the name comes from the
 * overridden property.
 */
class PropertyGetter constructor(
        ownerDescriptor: e_2,
        getterMethod: z0_2,
        setterMethod: z0_2?,
        overriddenProperty: u0_2,
) : PropertyDescriptorImpl(
        ownerDescriptor,
        g_2.w1.b(),
        getterMethod.u(),
        getterMethod.d(),
        setterMethod != null,
        overriddenProperty.name,
        getterMethod.k(),
        null,
        b_2.a_2.DECLARATION,
        false,
        null
)
{
        private val getter = getterMethod
        private val setter = setterMethod
        private val overriddenProperty = overriddenProperty
}
