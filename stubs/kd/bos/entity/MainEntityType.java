// Stand-in for the platform's main entity metadata: a DynamicObjectType with the entity's name and table.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The type of a view: its own name, the base type's table and properties. */
    public MainEntityType(String name, MainEntityType base) {
        super(name, base);
    }
}
