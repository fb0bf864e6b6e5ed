// Stand-in for the platform's dynamic data entity: values by property name, with a DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.MemStore;

public class DynamicObject extends DataEntityBase {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private final java.util.Set<String> changed = new java.util.HashSet<>();

    public DynamicObject() {
        this(new DynamicObjectType("dynamicobject"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        setPkValue(pk);
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** Whether a value was set under the name since the object was loaded or saved. */
    public boolean isChanged(String name) {
        return changed.contains(name);
    }

    /** Marks the object and its entry rows as held by the database, as after a save. */
    public void clearChanged() {
        changed.clear();
        state.setFromDatabase(true);
        for (Object v : values.values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(DynamicObject::clearChanged);
            }
        }
    }

    /** The raw values, by property name. */
    public Map<String, Object> values() {
        return values;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    public boolean containsProperty(String name) {
        return key(name) != null;
    }

    /** The name a value is held under: property names are not case-sensitive. */
    private String key(String name) {
        if (values.containsKey(name)) {
            return name;
        }
        for (String key : values.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return null;
    }

    public Object get(String name) {
        String held = key(name);
        if (held != null) {
            return values.get(held);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            DynamicObject ref = asObject(head);
            if (ref != null) {
                return ref.get(name.substring(dot + 1));
            }
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                return ((DynamicObjectCollection) head).get(0).get(name.substring(dot + 1));
            }
            return null;
        }
        if (name.endsWith("_id") && name.length() > 3) {
            Object base = get(name.substring(0, name.length() - 3));
            return base instanceof DynamicObject ? ((DynamicObject) base).getPkValue() : base;
        }
        return null;
    }

    public void set(String name, Object value) {
        String key = key(name) == null ? name : key(name);
        if (!values.containsKey(key) && name.endsWith("_id") && containsProperty(name.substring(0, name.length() - 3))) {
            key = key(name.substring(0, name.length() - 3));
        }
        if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getParent() == null) {
            value = new DynamicObjectCollection(type.getEntryType(key), this, (DynamicObjectCollection) value);
        }
        type.touchProperty(key, value);
        values.put(key, value);
        changed.add(key);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return "";
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    /** A flag as the database holds it: true, a number not 0, or the text "1" or "true". */
    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v == null ? null : v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return asObject(get(name));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(name), this);
        if (name.indexOf('.') < 0) {
            type.touchProperty(name, rows);
            values.put(name, rows);
        }
        return rows;
    }

    /** A reference held as an object, or as the id of a record of the store. */
    static DynamicObject asObject(Object v) {
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof Number && ((Number) v).longValue() != 0L) {
            return MemStore.get().findById(((Number) v).longValue());
        }
        if (v instanceof String && ((String) v).matches("-?\\d{1,19}") && Long.parseLong((String) v) != 0L) {
            return MemStore.get().findById(Long.parseLong((String) v));
        }
        return null;
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    /** A copy of this object: its own values and entry rows copied, references kept. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        copy.state.setFromDatabase(true);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), copy);
                for (DynamicObject row : src) {
                    rows.add(row.copy());
                }
                v = rows;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            copy.values.put(e.getKey(), v);
        }
        return copy;
    }

    /** A copy of this object typed as another entity (a view of the same records). */
    public DynamicObject copy(DynamicObjectType as) {
        DynamicObject copy = copy();
        copy.type = as;
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
