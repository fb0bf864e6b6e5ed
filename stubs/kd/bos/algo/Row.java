// Stand-in for the platform's data set row: values by field name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Map<String, Object> values() {
        return values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object v = values.get(field);
        return v == null ? null : (v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString());
    }

    public Long getLong(String field) {
        Object v = values.get(field);
        return v == null ? null : DynamicObject.toLong(v);
    }

    public Integer getInteger(String field) {
        Object v = values.get(field);
        return v == null ? null : (int) DynamicObject.toLong(v);
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = values.get(field);
        return v == null ? null : DynamicObject.toDecimal(v);
    }

    public Date getDate(String field) {
        return DynamicObject.toDate(values.get(field));
    }

    public Row copy() {
        return new Row(new LinkedHashMap<>(values));
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
