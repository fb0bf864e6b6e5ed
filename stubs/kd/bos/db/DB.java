// Stand-in for the platform's database access: ids from the store's sequence, and the project's SQL statements run
// against the in-memory store through MemSql (a table is an entity, a column fX its property X, fid its id).
package kd.bos.db;

import java.util.List;
import java.util.Map;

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

    public static int update(DBRoute route, String sql, Object[] params) {
        return MemSql.update(sql, params);
    }
}
