// Stand-in for the platform's ORM query: selects, filters and orders the records of the in-memory store.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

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
            Comparator<Object[]> order = null;
            for (String part : orderBys.split(",")) {
                String[] tokens = part.trim().split("\\s+");
                String path = tokens[0];
                boolean desc = tokens.length > 1 && "desc".equalsIgnoreCase(tokens[1]);
                Comparator<Object[]> c = (x, y) -> QFilter.compare(resolve(x, path), resolve(y, path));
                c = desc ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            rows.sort(order);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] ctx : rows) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String[] f : fields) {
                if ("*".equals(f[0])) {
                    DynamicObject record = (DynamicObject) ctx[0];
                    record.values().forEach((k, v) -> {
                        if (!(v instanceof DynamicObjectCollection)) {
                            row.set(k, flat(v));
                        }
                    });
                } else {
                    row.set(f[1], flat(resolve(ctx, f[0])));
                }
            }
            result.add(row);
        }
        return result;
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

    private static Object flat(Object v) {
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

    /** Row contexts {record, entry name, entry row}: one per row of the first entry the paths name. */
    private static List<Object[]> contexts(DynamicObject record, List<String> paths) {
        Set<String> heads = new LinkedHashSet<>();
        for (String p : paths) {
            int dot = p.indexOf('.');
            if (dot > 0) {
                heads.add(p.substring(0, dot));
            }
        }
        for (String head : heads) {
            Object v = record.values().get(head);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection entries = (DynamicObjectCollection) v;
                List<Object[]> result = new ArrayList<>();
                for (DynamicObject row : entries) {
                    result.add(new Object[]{record, head, row});
                }
                if (result.isEmpty()) {
                    result.add(new Object[]{record, head, null});
                }
                return result;
            }
        }
        List<Object[]> one = new ArrayList<>();
        one.add(new Object[]{record, null, null});
        return one;
    }

    private static Object resolve(Object[] ctx, String path) {
        DynamicObject record = (DynamicObject) ctx[0];
        String entry = (String) ctx[1];
        if (entry != null && (path.equals(entry) || path.startsWith(entry + "."))) {
            DynamicObject row = (DynamicObject) ctx[2];
            if (row == null) {
                return null;
            }
            return path.equals(entry) ? row.getPkValue() : navigate(row, path.substring(entry.length() + 1));
        }
        return navigate(record, path);
    }

    /** The value at a dotted path, following references. */
    public static Object navigate(DynamicObject obj, String path) {
        Object cur = obj;
        for (String seg : Arrays.asList(path.split("\\."))) {
            DynamicObject o = ref(cur);
            if (o == null) {
                return null;
            }
            cur = o.get(seg);
            if (cur instanceof DynamicObjectCollection && !((DynamicObjectCollection) cur).isEmpty()
                    && !path.endsWith(seg)) {
                cur = ((DynamicObjectCollection) cur).get(0);
            }
        }
        return cur;
    }

    private static DynamicObject ref(Object v) {
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof Number && ((Number) v).longValue() != 0L) {
            return MemStore.get().findById(((Number) v).longValue());
        }
        return null;
    }
}
