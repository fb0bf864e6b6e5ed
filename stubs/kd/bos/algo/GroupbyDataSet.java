// Stand-in for the platform's grouping of a data set: one row per group of the group fields, with the aggregates asked.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class GroupbyDataSet {
    private final List<Row> rows;
    private final String[] groupFields;
    /** Each aggregate as {kind (max, sum, count), field, result name}. */
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(List<Row> rows, String[] groupFields) {
        this.rows = rows;
        this.groupFields = groupFields;
    }

    /** The greatest value of the field in each group, under the field's name. */
    public GroupbyDataSet max(String field) {
        return max(field, field);
    }

    public GroupbyDataSet max(String field, String alias) {
        aggregates.add(new String[]{"max", field, alias});
        return this;
    }

    /** The sum of the field's values in each group (null where all are null), under the field's name. */
    public GroupbyDataSet sum(String field) {
        aggregates.add(new String[]{"sum", field, field});
        return this;
    }

    /** The number of rows in each group, as "count". */
    public GroupbyDataSet count() {
        aggregates.add(new String[]{"count", null, "count"});
        return this;
    }

    /** The values of the fields as a key: numbers by their value, so 11, 11L and 11.00 agree. */
    static List<Object> key(Row row, List<String> fields) {
        List<Object> key = new ArrayList<>();
        for (String f : fields) {
            Object v = row.get(f);
            key.add(v instanceof Number ? DynamicObject.toDecimal(v).stripTrailingZeros() : v);
        }
        return key;
    }

    public DataSet finish() {
        Map<List<Object>, Row> groups = new LinkedHashMap<>();
        for (Row row : rows) {
            List<Object> key = key(row, Arrays.asList(groupFields));
            Row group = groups.get(key);
            if (group == null) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (String f : groupFields) {
                    values.put(f, row.get(f));
                }
                for (String[] a : aggregates) {
                    values.put(a[2], "count".equals(a[0]) ? 0L : null);
                }
                group = new Row(values);
                groups.put(key, group);
            }
            for (String[] a : aggregates) {
                Object v = a[1] == null ? null : row.get(a[1]);
                Object cur = group.get(a[2]);
                if ("count".equals(a[0])) {
                    group.values().put(a[2], (Long) cur + 1);
                } else if (v != null && "sum".equals(a[0])) {
                    BigDecimal sum = DynamicObject.toDecimal(v);
                    group.values().put(a[2], cur == null ? sum : ((BigDecimal) cur).add(sum));
                } else if (v != null && "max".equals(a[0]) && (cur == null || QFilter.compare(v, cur) > 0)) {
                    group.values().put(a[2], v);
                }
            }
        }
        List<String> fields = new ArrayList<>(Arrays.asList(groupFields));
        aggregates.forEach(a -> fields.add(a[2]));
        return new DataSet(new ArrayList<>(groups.values()), fields);
    }
}
