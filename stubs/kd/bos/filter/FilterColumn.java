// Stand-in for the platform's list filter column.
package kd.bos.filter;

public class FilterColumn {
    private String fieldName;

    public String getFieldName() {
        // Never set in this stub, so always null; the platform's column names its field.
        return fieldName;
    }
}
