// Stand-in for the platform's query helper: flat rows from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Expr;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.MemQuery;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return MemQuery.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return MemQuery.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return MemQuery.query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = MemQuery.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !MemQuery.query(entityName, "id", filters, null, 1).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : MemQuery.query(entityName, "id", filters, orderBys, top)) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    /** Rows of the selected items; an item may be an expression over fields ("TO_INT(ismatch) match"). */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<String[]> items = MemQuery.fields(selectFields);
        if (items.stream().noneMatch(i -> Expr.isExpression(i[0]))) {
            return DataSet.of(MemQuery.query(entityName, selectFields, filters, orderBys, top), items);
        }
        List<String> read = new ArrayList<>();
        for (String[] item : items) {
            read.addAll(Expr.isExpression(item[0]) ? Expr.fieldsOf(item[0]) : List.of(item[0] + " " + item[1]));
        }
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : MemQuery.query(entityName, String.join(",", read), filters, orderBys, top)) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String[] item : items) {
                values.put(item[1], Expr.isExpression(item[0]) ? Expr.eval(item[0], obj::get) : obj.get(item[1]));
            }
            rows.add(new Row(values));
        }
        List<String> fields = new ArrayList<>();
        items.forEach(i -> fields.add(i[1]));
        return new DataSet(rows, fields);
    }
}
