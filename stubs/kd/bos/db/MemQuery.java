// Stand-in for the platform's ORM query: selects, filters and orders the records of the in-memory store.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Answers entity loads and flat field queries from the records MemStore holds. Each record expands
 * into row contexts, one per combination of rows of the entry collections that the selected or
 * filtered paths name; an empty collection still gives one context with a null row, so its fields
 * read as null. load returns a record once, through MemStore.copyFor, when any of its contexts
 * passes the filters, while query makes a flat row of every passing context, sorts them by order
 * and stops at top when top is positive. Paths into an entry read the context's row, other paths
 * the record.
 */
public class MemQuery {

    /** The records of an entity for which the filters hold (on any of their entry rows), copied. */
    public static List<DynamicObject> load(String entityName, QFilter[] filters) {
        List<String> paths = paths(null, filters);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : MemStore.get().records(entityName)) {
            for (Object[] ctx : contexts(record, paths)) {
                if (matches(ctx, filters)) {
                    result.add(MemStore.get().copyFor(entityName, record));
                    break;
                }
            }
        }
        return result;
    }

    /** Flat rows of the selected fields, keyed as selected ("a.b", or the alias after "as"). */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<String[]> fields = fields(selectFields);
        List<String> selected = new ArrayList<>();
        fields.forEach(f -> selected.add(f[0]));
        List<String> paths = paths(selected, filters);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject record : MemStore.get().records(entityName)) {
            for (Object[] ctx : contexts(record, paths)) {
                if (matches(ctx, filters)) {
                    rows.add(ctx);
                }
            }
        }
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            rows.sort(order(orderBys, MemQuery::resolve));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] ctx : rows) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String[] f : fields) {
                row.set(f[1], flat(resolve(ctx, f[0])));
            }
            result.add(row);
        }
        return result;
    }

    /** The order an order-by text asks ("a desc, b"), of the values the reader gives by path. */
    public static <T> Comparator<T> order(String orderBys, BiFunction<T, String, Object> reader) {
        Comparator<T> order = null;
        for (String part : orderBys.split(",")) {
            String[] tokens = part.trim().split("\\s+");
            Comparator<T> c = (x, y) -> QFilter.compare(reader.apply(x, tokens[0]), reader.apply(y, tokens[0]));
            c = tokens.length > 1 && "desc".equalsIgnoreCase(tokens[1]) ? c.reversed() : c;
            order = order == null ? c : order.thenComparing(c);
        }
        return order;
    }

    /** Each select item as {path, key}. */
    public static List<String[]> fields(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty()) {
            fields.add(new String[]{"id", "id"});
            return fields;
        }
        for (String item : selectFields.split(",")) {
            String[] tokens = item.trim().split("\\s+");
            if (tokens[0].isEmpty()) {
                continue;
            }
            String key = tokens.length >= 3 && "as".equalsIgnoreCase(tokens[1]) ? tokens[2]
                    : (tokens.length == 2 ? tokens[1] : tokens[0]);
            fields.add(new String[]{tokens[0], key});
        }
        return fields;
    }

    /** A value as a row holds it: a reference as its id. */
    static Object flat(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static List<String> paths(Collection<String> selected, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        if (selected != null) {
            paths.addAll(selected);
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.addAll(f.properties());
                }
            }
        }
        return paths;
    }

    private static boolean matches(Object[] ctx, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !f.test(path -> resolve(ctx, path))) {
                return false;
            }
        }
        return true;
    }

    /** Row contexts {record, entry rows by entry name}: one per combination of rows of the entries the paths name. */
    private static List<Object[]> contexts(DynamicObject record, List<String> paths) {
        List<Map<String, DynamicObject>> combos = new ArrayList<>();
        combos.add(new HashMap<>());
        Set<String> heads = new LinkedHashSet<>();
        for (String p : paths) {
            int dot = p.indexOf('.');
            if (dot > 0 && record.values().get(p.substring(0, dot)) instanceof DynamicObjectCollection) {
                heads.add(p.substring(0, dot));
            }
        }
        for (String head : heads) {
            DynamicObjectCollection entries = (DynamicObjectCollection) record.values().get(head);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> combo : combos) {
                for (DynamicObject row : entries.isEmpty() ? Collections.<DynamicObject>singletonList(null) : entries) {
                    Map<String, DynamicObject> c = new HashMap<>(combo);
                    c.put(head, row);
                    next.add(c);
                }
            }
            combos = next;
        }
        List<Object[]> result = new ArrayList<>();
        combos.forEach(c -> result.add(new Object[]{record, c}));
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object resolve(Object[] ctx, String path) {
        Map<String, DynamicObject> rows = (Map<String, DynamicObject>) ctx[1];
        int dot = path.indexOf('.');
        String head = dot > 0 ? path.substring(0, dot) : path;
        if (rows.containsKey(head)) {
            DynamicObject row = rows.get(head);
            return row == null ? null : (dot < 0 ? row.getPkValue() : row.get(path.substring(dot + 1)));
        }
        return ((DynamicObject) ctx[0]).get(path);
    }
}
