// Stand-in for the platform's data entity base class.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public abstract class DataEntityBase {
    public abstract DynamicObjectType getDataEntityType();

    public abstract Object getPkValue();
}
