// Stand-in for the platform's property kind of a date field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty {
    public DateProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
