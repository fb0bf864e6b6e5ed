// Stand-in for the platform's SQL access: runs the project's update statements against the in-memory store.
// A table is an entity (its alias or a "$tables" name, "entity.entry" for an entry), a column fX is the
// property X, fid the record's id and fentryid the entry row's id.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class DB {
    private static final Pattern UPDATE = Pattern.compile(
            "\\s*update\\s+(\\S+)\\s+set\\s+(.+?)\\s+where\\s+(.+?)\\s*;?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CONDITION = Pattern.compile(
            "(\\w+)\\s*(=|<>|!=|>=|<=|>|<|not\\s+in|in)\\s*(\\([^)]*\\)|\\?|'[^']*'|[-\\w.]+)", Pattern.CASE_INSENSITIVE);

    public static long genLongId(String table) {
        return MemStore.get().nextId();
    }

    public static long genGlobalLongId() {
        return MemStore.get().nextId();
    }

    /** Runs an update; true where it changed a row. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return update(route, sql, params) > 0;
    }

    /** Runs an update once for each parameter set; the rows each run changed. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = update(route, sql, paramsList.get(i));
        }
        return counts;
    }

    /** Runs an update statement "update T set a = ?, b = 'x' where c = ? and d in (...) and e not in (...)". */
    public static synchronized int update(DBRoute route, String sql, Object[] params) {
        Matcher m = UPDATE.matcher(sql);
        if (!m.matches()) {
            throw new UnsupportedOperationException("the in-memory database runs update statements only: " + sql);
        }
        int[] next = {0};
        List<Object[]> sets = new ArrayList<>();
        for (String assignment : m.group(2).split(",")) {
            String[] parts = assignment.split("=", 2);
            sets.add(new Object[]{property(parts[0].trim()), value(parts[1].trim(), params, next)});
        }
        List<QFilter> where = new ArrayList<>();
        for (String cond : m.group(3).split("(?i)\\s+and\\s+")) {
            Matcher c = CONDITION.matcher(cond.trim());
            if (!c.matches()) {
                throw new UnsupportedOperationException("condition " + cond + " in " + sql);
            }
            String op = c.group(2).toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
            where.add(new QFilter(property(c.group(1)), op, value(c.group(3), params, next)));
        }
        String table = MemStore.get().entityOfTable(m.group(1));
        int dot = table.indexOf('.');
        int count = 0;
        for (DynamicObject record : MemStore.get().records(dot > 0 ? table.substring(0, dot) : table)) {
            List<DynamicObject> rows = new ArrayList<>();
            if (dot > 0) {
                rows.addAll((DynamicObjectCollection) record.getDynamicObjectCollection(table.substring(dot + 1)));
            } else {
                rows.add(record);
            }
            for (DynamicObject row : rows) {
                boolean entry = dot > 0;
                if (where.stream().allMatch(f -> f.test(p -> column(record, row, entry, p)))) {
                    for (Object[] set : sets) {
                        row.set((String) set[0], set[1]);
                    }
                    count++;
                }
            }
        }
        return count;
    }

    private static Object column(DynamicObject record, DynamicObject row, boolean entry, String property) {
        if ("id".equals(property)) {
            return record.getPkValue();
        }
        if ("entryid".equals(property)) {
            return row.getPkValue();
        }
        return entry ? row.get(property) : record.get(property);
    }

    /** Column fX is the property x; fid is "id", fentryid "entryid". */
    private static String property(String column) {
        String c = column.toLowerCase(Locale.ROOT);
        return c.startsWith("f") ? c.substring(1) : c;
    }

    private static Object value(String token, Object[] params, int[] next) {
        if ("?".equals(token)) {
            return params[next[0]++];
        }
        if (token.startsWith("(")) {
            List<Object> items = new ArrayList<>();
            for (String item : token.substring(1, token.length() - 1).split(",")) {
                if (!item.trim().isEmpty()) {
                    Object v = value(item.trim(), params, next);
                    if (v instanceof Collection) {
                        items.addAll((Collection<?>) v);
                    } else {
                        items.add(v);
                    }
                }
            }
            return items;
        }
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1);
        }
        return token.matches("-?\\d+") ? (Object) Long.parseLong(token) : token;
    }
}
