// Stand-in for the platform's join of two data sets: the pairs of rows whose "on" fields agree, empty ones with empty ones (inner, left, right or full), with the fields selected.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields = new String[0];
    private String[] rightFields = new String[0];

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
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

    /** The items of each side to keep: a field, or a field or expression followed by the name it takes. */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<Row> rows = new ArrayList<>();
        List<Row> rights = right.rows();
        Set<Row> rightsJoined = new HashSet<>();
        for (Row l : left.rows()) {
            boolean joined = false;
            for (Row r : rights) {
                if (agree(l, r)) {
                    rows.add(row(l, r));
                    rightsJoined.add(r);
                    joined = true;
                }
            }
            if (!joined && (type == JoinType.LEFT || type == JoinType.FULL)) {
                rows.add(row(l, null));
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (Row r : rights) {
                if (!rightsJoined.contains(r)) {
                    rows.add(row(null, r));
                }
            }
        }
        List<String> fields = new ArrayList<>();
        for (String item : leftFields) {
            fields.add(item(item)[1]);
        }
        for (String item : rightFields) {
            fields.add(item(item)[1]);
        }
        return new DataSet(rows, fields);
    }

    private Row row(Row l, Row r) {
        Map<String, Object> values = new LinkedHashMap<>();
        put(values, leftFields, l);
        put(values, rightFields, r);
        return new Row(values);
    }

    private static void put(Map<String, Object> values, String[] items, Row row) {
        for (String item : items) {
            String[] parts = item(item);
            values.put(parts[1], row == null ? null : Expr.eval(parts[0], row::get));
        }
    }

    /** {expression, name} of a select item "expression name" or "field". */
    private static String[] item(String item) {
        String text = item.trim();
        int cut = text.lastIndexOf(' ');
        if (cut < 0 || text.substring(cut + 1).contains(")")) {
            return new String[]{text, text};
        }
        String expression = text.substring(0, cut).trim();
        if (expression.toLowerCase().endsWith(" as")) {
            expression = expression.substring(0, expression.length() - 3).trim();
        }
        return new String[]{expression, text.substring(cut + 1)};
    }

    private boolean agree(Row l, Row r) {
        for (String[] pair : on) {
            Object a = l.get(pair[0]);
            Object b = r.get(pair[1]);
            // two empty keys agree (an account without data on either side pairs with itself), one alone does not
            if (a == null && b == null) {
                continue;
            }
            if (a == null || b == null || QFilter.compare(a, b) != 0) {
                return false;
            }
        }
        return true;
    }
}
