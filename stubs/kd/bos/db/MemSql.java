// Stand-in for the platform database's SQL: select (of columns, or count(*)), update over the records of the in-memory store and delete of entry rows. A table is the entity it is mapped to ("$tables", or an entity's alias), or "entity.entry" for entry rows; a column fX reads the property X (or the reference X where X ends in "id"), fid the record's id.
package kd.bos.db;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Tokenizes the whole statement up front, rejecting any text the pattern cannot read, then walks
 * the tokens with a cursor; value takes the ? parameters in order. The where clause is parsed by
 * recursive descent, with and binding tighter than or as in SQL, and each condition becomes a
 * one-path QFilter run on a {record, entry row} pair through read.
 */
public class MemSql {
    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|\\?|<>|!=|>=|<=|[=<>(),*]|[A-Za-z_][A-Za-z0-9_.]*|-?\\d+(?:\\.\\d+)?)");

    private final List<String> tokens = new ArrayList<>();
    private final Object[] params;
    private int pos;
    private int paramIndex;

    private MemSql(String sql, Object[] params) {
        Matcher m = TOKEN.matcher(sql);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (!sql.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("SQL not understood near: " + sql.substring(end));
        }
        this.params = params == null ? new Object[0] : params;
    }

    /** Runs a select; each row maps the selected column names (without table alias) to values. */
    public static List<Map<String, Object>> select(String sql, Object[] params) {
        MemSql p = new MemSql(sql, params);
        p.expect("select");
        boolean distinct = p.accept("distinct");
        List<String> columns = new ArrayList<>();
        Map<String, String> keys = new LinkedHashMap<>();
        do {
            String c = p.next();
            if ("count".equalsIgnoreCase(c) && p.accept("(")) {
                p.expect("*");
                p.expect(")");
                c = "count(*)";
            } else {
                c = column(c);
            }
            columns.add(c);
            keys.put(c, p.accept("as") ? p.next().toLowerCase() : c);
        } while (p.accept(","));
        p.expect("from");
        String table = p.next();
        p.alias();
        // Text after the where clause, an order by among it, is never read and raises no error, so
        // rows keep the store's order, unlike SQL.
        Predicate<Object[]> where = p.where();
        List<Map<String, Object>> rows = new ArrayList<>();
        // Unlike SQL, which needs a group by for count(*) beside plain columns, any count(*) here
        // yields one row with only the count.
        if (columns.contains("count(*)")) {
            // a count alone: one row with the number of rows the where clause keeps
            Map<String, Object> count = new LinkedHashMap<>();
            count.put(keys.get("count(*)"), rows(table).stream().filter(where).count());
            rows.add(count);
            return rows;
        }
        Set<List<Object>> seen = new LinkedHashSet<>();
        for (Object[] row : rows(table)) {
            if (!where.test(row)) {
                continue;
            }
            Map<String, Object> values = new LinkedHashMap<>();
            for (String c : columns) {
                values.put(keys.get(c), MemQuery.flat(read(row, c)));
            }
            if (!distinct || seen.add(new ArrayList<>(values.values()))) {
                rows.add(values);
            }
        }
        return rows;
    }

    /** Runs an update or delete and returns the number of rows it touched. */
    public static int update(String sql, Object[] params) {
        MemSql p = new MemSql(sql, params);
        if (p.accept("delete")) {
            p.expect("from");
            String table = p.next();
            p.alias();
            Predicate<Object[]> where = p.where();
            String entity = MemStore.get().entityOfTable(table);
            int count = 0;
            for (Object[] row : rows(table)) {
                if (where.test(row)) {
                    touch((DynamicObject) row[0]);
                    ((DynamicObjectCollection) ((DynamicObject) row[0]).get(entryName(entity))).remove(row[1]);
                    MemStore.get().deletedRow(((DynamicObject) row[1]).getPkValue());
                    count++;
                }
            }
            return count;
        }
        p.expect("update");
        String table = p.next();
        p.alias();
        p.expect("set");
        Map<String, Object> sets = new LinkedHashMap<>();
        do {
            String c = column(p.next());
            p.expect("=");
            // Only a literal, null or ? is read here, so setting a column to another column or an
            // expression, as SQL allows, fails in new BigDecimal.
            sets.put(c, p.value());
        } while (p.accept(","));
        Predicate<Object[]> where = p.where();
        int count = 0;
        for (Object[] row : rows(table)) {
            if (where.test(row)) {
                touch((DynamicObject) row[0]);
                DynamicObject target = row[1] == null ? (DynamicObject) row[0] : (DynamicObject) row[1];
                sets.forEach((c, v) -> target.set(property(target, c), v));
                count++;
            }
        }
        return count;
    }

    /** A forward-only result set over the selected rows, read by column name (next, getLong, getInt). */
    public static ResultSet resultSet(List<Map<String, Object>> rows) {
        int[] cursor = {-1};
        // Other ResultSet methods, close among them, throw here, unlike JDBC; getLong(1) looks up
        // a column named "1" rather than the first column.
        return (ResultSet) Proxy.newProxyInstance(MemSql.class.getClassLoader(), new Class<?>[]{ResultSet.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "next":
                    cursor[0]++;
                    return cursor[0] < rows.size();
                case "getLong":
                    return DynamicObject.toLong(rows.get(cursor[0]).get(args[0].toString().toLowerCase()));
                case "getInt":
                    return (int) DynamicObject.toLong(rows.get(cursor[0]).get(args[0].toString().toLowerCase()));
                default:
                    throw new UnsupportedOperationException("ResultSet." + method.getName());
            }
        });
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("SQL ends too early");
        }
        return tokens.get(pos++);
    }

    private boolean accept(String word) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("SQL: expected " + word + " at " + (pos < tokens.size() ? tokens.get(pos) : "end"));
        }
    }

    private void alias() {
        accept("as");
        if (pos < tokens.size() && !tokens.get(pos).equalsIgnoreCase("where") && !tokens.get(pos).equalsIgnoreCase("set")) {
            pos++;
        }
    }

    private Object value() {
        String t = next();
        if ("?".equals(t)) {
            return params[paramIndex++];
        }
        if (t.startsWith("'")) {
            return t.substring(1, t.length() - 1).replace("''", "'");
        }
        if ("null".equalsIgnoreCase(t)) {
            return null;
        }
        return new BigDecimal(t);
    }

    /** The where clause as a test of a row: conditions joined by and, or, not and parentheses. */
    private Predicate<Object[]> where() {
        return accept("where") ? or() : row -> true;
    }

    private Predicate<Object[]> or() {
        Predicate<Object[]> test = and();
        while (accept("or")) {
            test = test.or(and());
        }
        return test;
    }

    private Predicate<Object[]> and() {
        Predicate<Object[]> test = factor();
        while (accept("and")) {
            test = test.and(factor());
        }
        return test;
    }

    private Predicate<Object[]> factor() {
        if (accept("not")) {
            return factor().negate();
        }
        if (accept("(")) {
            Predicate<Object[]> test = or();
            expect(")");
            return test;
        }
        String c = column(next());
        QFilter f;
        if (accept("is")) {
            boolean not = accept("not");
            expect("null");
            f = new QFilter("v", not ? "is not null" : "is null", null);
        } else if (accept("not")) {
            expect("in");
            f = new QFilter("v", "not in", list());
        } else if (accept("in")) {
            f = new QFilter("v", "in", list());
        } else {
            String op = next();
            f = new QFilter("v", op, value());
        }
        return row -> f.test(path -> read(row, c));
    }

    private List<Object> list() {
        expect("(");
        List<Object> values = new ArrayList<>();
        do {
            values.add(value());
        } while (accept(","));
        expect(")");
        return values;
    }

    private static String column(String token) {
        String c = token.toLowerCase();
        return c.indexOf('.') >= 0 ? c.substring(c.lastIndexOf('.') + 1) : c;
    }

    private static String entryName(String entity) {
        return entity.substring(entity.indexOf('.') + 1);
    }

    /** The open transaction keeps a record before a statement writes it. */
    private static void touch(DynamicObject record) {
        MemStore.get().touch(record.getDataEntityType().getName(), DynamicObject.toLong(record.getPkValue()));
    }

    /** Rows of a table as {record, entry row or null}. */
    private static List<Object[]> rows(String table) {
        String entity = MemStore.get().entityOfTable(table);
        List<Object[]> rows = new ArrayList<>();
        int dot = entity.indexOf('.');
        for (DynamicObject record : MemStore.get().records(dot < 0 ? entity : entity.substring(0, dot))) {
            if (dot < 0) {
                rows.add(new Object[]{record, null});
            } else {
                Object entries = record.values().get(entity.substring(dot + 1));
                if (entries instanceof DynamicObjectCollection) {
                    for (DynamicObject entry : (DynamicObjectCollection) entries) {
                        rows.add(new Object[]{record, entry});
                    }
                }
            }
        }
        return rows;
    }

    private static Object read(Object[] row, String column) {
        DynamicObject record = (DynamicObject) row[0];
        DynamicObject entry = (DynamicObject) row[1];
        if ("fid".equals(column)) {
            return record.getPkValue();
        }
        if (entry != null && "fentryid".equals(column)) {
            return entry.getPkValue();
        }
        DynamicObject source = entry != null && entry.containsProperty(property(entry, column)) ? entry : record;
        return source.get(property(source, column));
    }

    /** The property a column names: fX is X (or an entry field e_X), or the reference X for a column fXid. */
    private static String property(DynamicObject obj, String column) {
        String name = column.startsWith("f") ? column.substring(1) : column;
        if (!obj.containsProperty(name) && obj.containsProperty("e_" + name)) {
            return "e_" + name;
        }
        if (!obj.containsProperty(name) && name.endsWith("id") && obj.containsProperty(name.substring(0, name.length() - 2))) {
            return name.substring(0, name.length() - 2);
        }
        return name;
    }
}
