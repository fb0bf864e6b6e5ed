// Stand-in for the platform's property kind of the modification time field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ModifyDateProp extends DynamicProperty {
    public ModifyDateProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
