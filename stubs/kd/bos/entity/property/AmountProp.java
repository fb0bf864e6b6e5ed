// Stand-in for the platform's property kind of an amount field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AmountProp extends DynamicProperty {
    public AmountProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
