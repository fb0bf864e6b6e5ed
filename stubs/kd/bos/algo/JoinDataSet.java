// Stand-in for the platform's join of two data sets: the pairs of rows whose "on" fields agree, with the fields selected.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    /** The fields of the left rows to keep. */
    public JoinDataSet select(String... leftFields) {
        this.leftFields = leftFields;
        return this;
    }

    public DataSet finish() {
        List<Row> rows = new ArrayList<>();
        for (Row l : left.rows()) {
            for (Row r : right.rows()) {
                if (agree(l, r)) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (String f : leftFields) {
                        values.put(f, l.get(f));
                    }
                    rows.add(new Row(values));
                }
            }
        }
        return new DataSet(rows, new ArrayList<>(Arrays.asList(leftFields)));
    }

    private boolean agree(Row l, Row r) {
        for (String[] pair : on) {
            Object a = l.get(pair[0]);
            Object b = r.get(pair[1]);
            if (a == null || b == null || QFilter.compare(a, b) != 0) {
                return false;
            }
        }
        return true;
    }
}
