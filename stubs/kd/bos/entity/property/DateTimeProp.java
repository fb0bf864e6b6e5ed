// Stand-in for the platform's property kind of a date and time field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {
    public DateTimeProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
