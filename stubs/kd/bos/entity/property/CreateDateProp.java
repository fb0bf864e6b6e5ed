// Stand-in for the platform's property kind of the creation time field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class CreateDateProp extends DynamicProperty {
    public CreateDateProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
