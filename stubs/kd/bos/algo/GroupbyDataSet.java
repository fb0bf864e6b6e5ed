// Stand-in for the platform's grouping of a data set: one row per group of the group fields, with the aggregates asked.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class GroupbyDataSet {
    private final List<Row> rows;
    private final String[] groupFields;
    private final List<String[]> maxFields = new ArrayList<>();

    GroupbyDataSet(List<Row> rows, String[] groupFields) {
        this.rows = rows;
        this.groupFields = groupFields;
    }

    /** The greatest value of the field in each group, under the field's name. */
    public GroupbyDataSet max(String field) {
        maxFields.add(new String[]{field, field});
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Row> groups = new LinkedHashMap<>();
        for (Row row : rows) {
            List<Object> key = new ArrayList<>();
            for (String f : groupFields) {
                key.add(row.get(f));
            }
            Row group = groups.get(key);
            if (group == null) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (String f : groupFields) {
                    values.put(f, row.get(f));
                }
                for (String[] m : maxFields) {
                    values.put(m[1], row.get(m[0]));
                }
                groups.put(key, new Row(values));
                continue;
            }
            for (String[] m : maxFields) {
                Object v = row.get(m[0]);
                if (v != null && (group.get(m[1]) == null || QFilter.compare(v, group.get(m[1])) > 0)) {
                    group.values().put(m[1], v);
                }
            }
        }
        List<String> fields = new ArrayList<>(Arrays.asList(groupFields));
        maxFields.forEach(m -> fields.add(m[1]));
        return new DataSet(new ArrayList<>(groups.values()), fields);
    }
}
