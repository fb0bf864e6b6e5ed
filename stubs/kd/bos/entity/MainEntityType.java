// Stand-in for the platform's main entity metadata: a DynamicObjectType with the entity's name and table.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return getName().contains("_") ? getName().substring(0, getName().indexOf('_')) : getName();
    }

    public String getDisplayName() {
        return getName();
    }
}
