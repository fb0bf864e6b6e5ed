// Stand-in for the platform's extended data entity: a record handed to a validator or plug-in, with its place in the batch.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final Map<String, Object> extendedValues = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public String getBillNo() {
        return dataEntity.getString("billno");
    }

    /** A value the host put beside the record (e.g. "ConvertSource"), else the record's own. */
    public Object getValue(String name) {
        return extendedValues.containsKey(name) ? extendedValues.get(name) : dataEntity.get(name);
    }

    public void putValue(String name, Object value) {
        extendedValues.put(name, value);
    }

    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }
}
