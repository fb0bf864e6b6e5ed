// Stand-in for the platform's property kind of a time field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TimeProp extends DynamicProperty {
    public TimeProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
