// Stand-in for the platform's database: one in-memory store, entity name to records, filled from the start's data file.
package kd.bos.db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;

public class MemStore {
    private static MemStore instance = new MemStore();
    /** Records of the world outside, besides the bank's "bank_" records: kept when a transaction rolls back. */
    private static final java.util.Set<String> OUTSIDE = java.util.Set.of("app_call", "mq_message", "notice_msg", "msg_message", "view_log");

    private final Map<String, MainEntityType> types = new HashMap<>();
    private final Map<String, LinkedHashMap<Long, DynamicObject>> tables = new LinkedHashMap<>();
    private final Map<Long, DynamicObject> byId = new HashMap<>();
    private final Map<String, String> tableNames = new HashMap<>();
    private final Map<String, String> views = new HashMap<>();
    private final Map<String, Object> sections = new HashMap<>();
    private final AtomicLong sequence = new AtomicLong(100000L);
    private final java.util.Set<Long> deletedRows = new java.util.HashSet<>();

    public static MemStore get() {
        return instance;
    }

    /** Starts over with an empty store. */
    public static MemStore reset() {
        instance = new MemStore();
        return instance;
    }

    /** An entity's type; a view's type has the view's name and shares the base type's table and properties. */
    public synchronized MainEntityType type(String entityName) {
        MainEntityType type = types.get(entityName);
        if (type == null) {
            String base = base(entityName);
            type = base.equals(entityName) ? new MainEntityType(entityName) : new MainEntityType(entityName, type(base));
            types.put(entityName, type);
        }
        return type;
    }

    /** Names an entity that is another view of the records of a base entity (the same table). */
    public synchronized void view(String viewName, String baseEntity) {
        views.put(viewName, baseEntity);
    }

    /** The entity whose records a name reads: the base of a view, else the name itself. */
    public synchronized String base(String entityName) {
        return views.getOrDefault(entityName, entityName);
    }

    /** A copy of a held record as the given entity loads it: a view's copy is named as the view. */
    public synchronized DynamicObject copyFor(String entityName, DynamicObject held) {
        return views.containsKey(entityName) ? held.copy(type(entityName)) : held.copy();
    }

    public long nextId() {
        return sequence.incrementAndGet();
    }

    /** A "$name" section of the data file (app parameters, the bank's holdings...), or null. */
    public Object section(String name) {
        return sections.get(name);
    }

    public void putSection(String name, Object value) {
        sections.put(name, value);
    }

    /** Names a table (alias) for an entity, or for an entry as "entity.entryname". */
    public void mapTable(String table, String entityOrEntry) {
        tableNames.put(table.toLowerCase(), entityOrEntry);
    }

    public String entityOfTable(String table) {
        String name = tableNames.get(table.toLowerCase());
        if (name != null) {
            return name;
        }
        return table.toLowerCase().startsWith("t_") ? table.substring(2).toLowerCase() : table;
    }

    public synchronized Collection<DynamicObject> records(String entityName) {
        LinkedHashMap<Long, DynamicObject> table = tables.get(base(entityName));
        return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
    }

    public synchronized DynamicObject findById(long id) {
        return byId.get(id);
    }

    public synchronized DynamicObject find(String entityName, Object id) {
        LinkedHashMap<Long, DynamicObject> table = tables.get(base(entityName));
        return table == null || id == null ? null : table.get(DynamicObject.toLong(id));
    }

    /** Saves a copy of the object: a new id where it has none, ids for new entry rows. */
    public synchronized DynamicObject save(DynamicObject obj) {
        String entityName = base(obj.getDataEntityType().getName());
        if (DynamicObject.toLong(obj.getPkValue()) == 0L) {
            obj.setPkValue(nextId());
        } else if (!(obj.getPkValue() instanceof Long)) {
            obj.setPkValue(DynamicObject.toLong(obj.getPkValue()));
        }
        prepare(obj);
        long id = (Long) obj.getPkValue();
        touch(entityName, id);
        DynamicObject stored = tables.computeIfAbsent(entityName, k -> new LinkedHashMap<>()).get(id);
        DynamicObject copy = entityName.equals(obj.getDataEntityType().getName()) ? obj.copy() : obj.copy(type(entityName));
        if (stored == null) {
            tables.get(entityName).put(id, copy);
            byId.put(id, copy);
            obj.clearChanged();
            return copy;
        }
        merge(stored, obj, copy);
        return stored;
    }

    /**
     * Writes a saved object into the held one: a loaded object writes back only the values set on it,
     * as the database update does; entry rows are matched by id, new ones added, missing ones dropped.
     */
    private void merge(DynamicObject stored, DynamicObject obj, DynamicObject copy) {
        boolean loaded = obj.getDataEntityState().getFromDatabase();
        for (Map.Entry<String, Object> e : copy.values().entrySet()) {
            Object v = e.getValue();
            Object held = stored.values().get(e.getKey());
            if (v instanceof DynamicObjectCollection && held instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection heldRows = (DynamicObjectCollection) held;
                DynamicObjectCollection source = (DynamicObjectCollection) obj.values().get(e.getKey());
                DynamicObjectCollection merged = new DynamicObjectCollection(heldRows.getDynamicObjectType(), stored);
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    DynamicObject heldRow = heldRows.stream()
                            .filter(r -> DynamicObject.toLong(r.getPkValue()) == DynamicObject.toLong(row.getPkValue()))
                            .findFirst().orElse(null);
                    if (heldRow == null && deletedRows.contains(DynamicObject.toLong(row.getPkValue()))) {
                        continue;
                    } else if (heldRow == null) {
                        merged.add(row);
                    } else {
                        merge(heldRow, source.get(i), row);
                        merged.add(heldRow);
                    }
                }
                stored.values().put(e.getKey(), merged);
            } else if (!loaded || v instanceof DynamicObjectCollection || obj.isChanged(e.getKey())) {
                stored.values().put(e.getKey(), v);
            }
        }
        obj.clearChanged();
    }

    /** Entry rows deleted by SQL: a record loaded before does not write them back (see merge), as the database does not. */
    public synchronized void deletedRow(Object rowId) {
        deletedRows.add(DynamicObject.toLong(rowId));
    }

    private void prepare(DynamicObject obj) {
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (DynamicObject.toLong(row.getPkValue()) == 0L) {
                        row.setPkValue(nextId());
                    }
                    prepare(row);
                }
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject held = byId.get(DynamicObject.toLong(ref.getPkValue()));
                if (held != null) {
                    e.setValue(held);
                }
            }
        }
    }

    public synchronized boolean delete(String entityName, Object id) {
        LinkedHashMap<Long, DynamicObject> table = tables.get(base(entityName));
        long key = DynamicObject.toLong(id);
        touch(entityName, key);
        if (table == null || table.remove(key) == null) {
            return false;
        }
        byId.remove(key);
        return true;
    }

    /** Before a write: the open transaction keeps the record as it stands, unless it stands for the world outside. */
    public synchronized void touch(String entityName, long id) {
        TXHandle tx = TXHandle.current();
        if (tx != null && !entityName.startsWith("bank_") && !OUTSIDE.contains(entityName)) {
            tx.keep(base(entityName), id, find(entityName, id));
        }
    }

    /** Puts records back as a transaction kept them: {entity, id, the held record or null (none), a copy of it}. */
    public synchronized void restore(Collection<Object[]> before) {
        for (Object[] kept : before) {
            String entityName = (String) kept[0];
            long id = (Long) kept[1];
            DynamicObject held = (DynamicObject) kept[2];
            LinkedHashMap<Long, DynamicObject> table = tables.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
            if (held == null) {
                table.remove(id);
                byId.remove(id);
            } else {
                held.values().clear();
                held.values().putAll(((DynamicObject) kept[3]).values());
                table.putIfAbsent(id, held);
                byId.put(id, held);
            }
        }
    }

    /**
     * Loads a data file: each key an entity name with an array of records, or a "$name" section.
     * A nested object is a referenced record (by its id where one is held), an array an entry
     * collection, a text shaped like a date a Date.
     */
    public synchronized void load(JSONObject data) {
        List<Object[]> refs = new ArrayList<>();
        Object viewsSection = data.get("$views");
        if (viewsSection instanceof JSONObject) {
            ((JSONObject) viewsSection).forEach((k, v) -> view(k, String.valueOf(v)));
        }
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (e.getKey().startsWith("$")) {
                sections.put(e.getKey().substring(1), e.getValue());
                continue;
            }
            for (Object rec : (JSONArray) e.getValue()) {
                DynamicObject obj = toObject(type(e.getKey()), (JSONObject) rec, refs);
                register(e.getKey(), obj);
            }
        }
        Object tablesSection = sections.get("tables");
        if (tablesSection instanceof JSONObject) {
            ((JSONObject) tablesSection).forEach((k, v) -> mapTable(k, String.valueOf(v)));
        }
        for (Object[] ref : refs) {
            DynamicObject owner = (DynamicObject) ref[0];
            DynamicObject nested = (DynamicObject) ref[2];
            DynamicObject held = byId.get(DynamicObject.toLong(nested.getPkValue()));
            if (held == null) {
                if (nested.getPkValue() == null) {
                    nested.setPkValue(nextId());
                }
                held = nested;
                byId.put((Long) nested.getPkValue(), nested);
            }
            owner.values().put((String) ref[1], held);
        }
        long max = byId.keySet().stream().mapToLong(Long::longValue).max().orElse(0L);
        if (max >= sequence.get()) {
            sequence.set(max + 1);
        }
    }

    private void register(String entityName, DynamicObject obj) {
        if (obj.getPkValue() == null) {
            obj.setPkValue(nextId());
        }
        long id = (Long) obj.getPkValue();
        tables.computeIfAbsent(base(entityName), k -> new LinkedHashMap<>()).put(id, obj);
        byId.put(id, obj);
    }

    private DynamicObject toObject(DynamicObjectType type, JSONObject json, List<Object[]> refs) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            if ("$entity".equals(key)) {
                continue;
            }
            if (v instanceof JSONObject) {
                JSONObject nested = (JSONObject) v;
                String entity = nested.getString("$entity");
                DynamicObject ref = toObject(entity == null ? new DynamicObjectType(key) : type(entity), nested, refs);
                if (entity != null) {
                    register(entity, ref);
                }
                obj.set(key, ref);
                refs.add(new Object[]{obj, key, ref});
            } else if (v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                int seq = 1;
                for (Object item : (JSONArray) v) {
                    DynamicObject row = toObject(rows.getDynamicObjectType(), (JSONObject) item, refs);
                    if (row.getPkValue() == null) {
                        row.setPkValue(nextId());
                    }
                    if (!row.containsProperty("seq")) {
                        row.set("seq", seq);
                    }
                    seq++;
                    rows.add(row);
                }
            } else {
                obj.set(key, value(key, v));
            }
        }
        return obj;
    }

    /** A value of the data file as the store holds it: ids as numbers, date texts as dates. */
    public static Object value(String key, Object v) {
        if ("id".equals(key) && v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return DynamicObject.toDate(v);
        }
        if (v instanceof String && ((String) v).matches("\\$today([+-]\\d+)?")) {
            java.util.Calendar day = java.util.Calendar.getInstance();
            day.set(java.util.Calendar.HOUR_OF_DAY, 0);
            day.set(java.util.Calendar.MINUTE, 0);
            day.set(java.util.Calendar.SECOND, 0);
            day.set(java.util.Calendar.MILLISECOND, 0);
            String offset = ((String) v).substring("$today".length());
            day.add(java.util.Calendar.DAY_OF_MONTH, offset.isEmpty() ? 0 : Integer.parseInt(offset.replace("+", "")));
            return day.getTime();
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    /** The records as JSON, references by id, for printing what a run changed. */
    public synchronized JSONObject dump() {
        JSONObject all = new JSONObject(true);
        for (Map.Entry<String, LinkedHashMap<Long, DynamicObject>> t : tables.entrySet()) {
            JSONObject recs = new JSONObject(true);
            for (DynamicObject obj : t.getValue().values()) {
                recs.put(String.valueOf(obj.getPkValue()), toJson(obj));
            }
            all.put(t.getKey(), recs);
        }
        return all;
    }

    public static Object toJson(Object v) {
        if (v instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(toJson(row));
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            JSONObject json = new JSONObject(true);
            for (Map.Entry<String, Object> e : ((DynamicObject) v).values().entrySet()) {
                Object x = e.getValue();
                json.put(e.getKey(), x instanceof DynamicObject ? ((DynamicObject) x).getPkValue() : toJson(x));
            }
            return json;
        }
        if (v instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v;
    }
}
