// Stand-in for the platform's data set: rows held in memory, read once by iteration.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<Row> rows;
    private final List<String> fields;
    private int position;

    public DataSet(List<Row> rows, List<String> fields) {
        this.rows = rows;
        this.fields = fields;
    }

    /** A data set of query rows, with the fields in the order selected. */
    public static DataSet of(List<DynamicObject> objects, List<String[]> selected) {
        List<String> fields = new ArrayList<>();
        selected.forEach(f -> fields.add(f[1]));
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : objects) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String f : fields) {
                values.put(f, obj.get(f));
            }
            rows.add(new Row(values));
        }
        return new DataSet(rows, fields);
    }

    public List<Row> rows() {
        return rows.subList(position, rows.size());
    }

    public List<String> fields() {
        return fields;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(position++);
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public DataSet copy() {
        List<Row> copy = new ArrayList<>();
        rows().forEach(r -> copy.add(r.copy()));
        return new DataSet(copy, new ArrayList<>(fields));
    }

    /** Groups the rows by the fields; the aggregates are added on the result. */
    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(rows(), groupFields);
    }

    /** Joins the rows with those of another data set (inner join). */
    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    /** The rows with each field set to the value of its expression on the row. */
    public DataSet updateFields(String[] fieldNames, String[] expressions) {
        List<Row> updated = new ArrayList<>();
        for (Row row : rows()) {
            Row copy = row.copy();
            for (int i = 0; i < fieldNames.length; i++) {
                copy.values().put(fieldNames[i], Expr.eval(expressions[i], row::get));
            }
            updated.add(copy);
        }
        return new DataSet(updated, new ArrayList<>(fields));
    }

    /** The rows without repeats. */
    public DataSet distinct() {
        Map<List<Object>, Row> unique = new LinkedHashMap<>();
        for (Row row : rows()) {
            unique.putIfAbsent(GroupbyDataSet.key(row, fields), row);
        }
        return new DataSet(new ArrayList<>(unique.values()), new ArrayList<>(fields));
    }

    /**
     * Does nothing in this stub. The platform's data set frees the resources it holds when closed.
     */
    @Override
    public void close() {
    }
}
