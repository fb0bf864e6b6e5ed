// Stand-in for the platform's database access: ids from the store's sequence, and the project's SQL statements run against the in-memory store through MemSql (a table is an entity, a column fX its property X, fid its id).
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDException;

public class DB {

    public static long genGlobalLongId() {
        return MemStore.get().nextId();
    }

    public static long genLongId(String tableName) {
        return MemStore.get().nextId();
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        List<Map<String, Object>> rows = MemSql.select(sql, params);
        try {
            return handler.handle(MemSql.resultSet(rows));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e.toString());
        }
    }

    /** A data set of the rows a select gives, by column name (or its alias). */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        List<Row> rows = new ArrayList<>();
        List<Map<String, Object>> selected = MemSql.select(sql, new Object[0]);
        selected.forEach(values -> rows.add(new Row(values)));
        return new DataSet(rows, selected.isEmpty() ? new ArrayList<>() : new ArrayList<>(selected.get(0).keySet()));
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return MemSql.update(sql, params);
    }

    /** Runs an update or delete; true where it touched a row. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return MemSql.update(sql, params) > 0;
    }

    /** Runs an update or delete once for each parameter set; the rows each run touched. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = MemSql.update(sql, paramsList.get(i));
        }
        return counts;
    }
}
