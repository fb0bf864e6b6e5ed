// Stand-in for the platform database's SQL: select, update and delete over the records of the in-memory store. A table is the entity it is mapped to ("$tables", or an entity's alias), or "entity.entry" for entry rows; a column fX reads the property X (or the reference X where X ends in "id"), fid the record's id.
package kd.bos.db;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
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
            String c = column(p.next());
            columns.add(c);
            keys.put(c, p.accept("as") ? p.next().toLowerCase() : c);
        } while (p.accept(","));
        p.expect("from");
        String table = p.next();
        p.alias();
        Predicate<Object[]> where = p.where();
        List<Map<String, Object>> rows = new ArrayList<>();
        Set<List<Object>> seen = new LinkedHashSet<>();
        for (Object[] row : rows(table)) {
            if (!where.test(row)) {
                continue;
            }
            Map<String, Object> values = new LinkedHashMap<>();
            for (String c : columns) {
                if ("*".equals(c)) {
                    ((DynamicObject) row[0]).values().forEach((k, v) -> {
                        if (!(v instanceof DynamicObjectCollection)) {
                            values.put("f" + k, flat(v));
                        }
                    });
                } else {
                    values.put(keys.get(c), flat(read(row, c)));
                }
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
                    if (row[1] == null) {
                        MemStore.get().delete(entity, ((DynamicObject) row[0]).getPkValue());
                    } else {
                        ((DynamicObjectCollection) ((DynamicObject) row[0]).get(entryName(entity))).remove(row[1]);
                    }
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
            sets.put(c, p.value());
        } while (p.accept(","));
        Predicate<Object[]> where = p.where();
        int count = 0;
        for (Object[] row : rows(table)) {
            if (where.test(row)) {
                DynamicObject target = row[1] == null ? (DynamicObject) row[0] : (DynamicObject) row[1];
                sets.forEach((c, v) -> target.set(property(target, c), v));
                count++;
            }
        }
        return count;
    }

    /** A forward-only result set over the selected rows. */
    public static ResultSet resultSet(List<Map<String, Object>> rows) {
        int[] cursor = {-1};
        Object[] last = {null};
        return (ResultSet) Proxy.newProxyInstance(MemSql.class.getClassLoader(), new Class<?>[]{ResultSet.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "next":
                    cursor[0]++;
                    return cursor[0] < rows.size();
                case "close":
                    return null;
                case "isClosed":
                    return false;
                case "wasNull":
                    return last[0] == null;
                default:
                    break;
            }
            if (method.getName().startsWith("get") && args != null && args.length >= 1) {
                Map<String, Object> row = rows.get(cursor[0]);
                Object v = args[0] instanceof Integer ? new ArrayList<>(row.values()).get((Integer) args[0] - 1)
                        : row.get(args[0].toString().toLowerCase());
                last[0] = v;
                switch (method.getName()) {
                    case "getLong":
                        return DynamicObject.toLong(v);
                    case "getInt":
                        return (int) DynamicObject.toLong(v);
                    case "getString":
                        return v == null ? null : v.toString();
                    case "getBigDecimal":
                        return v == null ? null : DynamicObject.toDecimal(v);
                    case "getBoolean":
                        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
                    case "getDate":
                    case "getTimestamp":
                        Date d = DynamicObject.toDate(v);
                        return d == null ? null : ("getDate".equals(method.getName()) ? new java.sql.Date(d.getTime()) : new java.sql.Timestamp(d.getTime()));
                    default:
                        return v;
                }
            }
            throw new UnsupportedOperationException("ResultSet." + method.getName());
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
            Object v = value();
            if (v instanceof Object[]) {
                values.addAll(java.util.Arrays.asList((Object[]) v));
            } else if (v instanceof java.util.Collection) {
                values.addAll((java.util.Collection<?>) v);
            } else {
                values.add(v);
            }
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

    /** Rows of a table as {record, entry row or null}. */
    private static List<Object[]> rows(String table) {
        String entity = MemStore.get().entityOfTable(table);
        List<Object[]> rows = new ArrayList<>();
        int dot = entity.indexOf('.');
        for (DynamicObject record : MemStore.get().records(dot < 0 ? entity : entity.substring(0, dot))) {
            if (dot < 0) {
                rows.add(new Object[]{record, null});
            } else {
                for (DynamicObject entry : record.getDynamicObjectCollection(entity.substring(dot + 1))) {
                    rows.add(new Object[]{record, entry});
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

    private static Object flat(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }
}
