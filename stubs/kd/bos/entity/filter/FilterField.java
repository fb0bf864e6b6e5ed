// Stand-in for the platform's filterable field of an entity: its property and full name.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FilterField {
    private final IDataEntityProperty fieldProp;
    private final String fullFieldName;

    public FilterField(IDataEntityProperty fieldProp, String fullFieldName) {
        this.fieldProp = fieldProp;
        this.fullFieldName = fullFieldName;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }
}
