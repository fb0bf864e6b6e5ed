// Stand-in for the platform's query filter, evaluated in memory on dotted property paths.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private boolean valueIsField;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    /** With valueIsField, the value names another property of the same row to compare with. */
    public QFilter(String property, String cp, Object value, boolean valueIsField) {
        this(property, cp, value);
        this.valueIsField = valueIsField;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    /** A value that is a column ("fpayerid") compares with the property it holds (payer). */
    public static QFilter sqlExpress(String property, String cp, Object value) {
        return String.valueOf(value).matches("f\\w+")
                ? new QFilter(property, cp, String.valueOf(value).substring(1).replaceFirst("id$", ""), true)
                : new QFilter(property, cp, value);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Every property path the filter reads. */
    public List<String> properties() {
        List<String> result = new ArrayList<>();
        if (property != null) {
            result.add(property);
        }
        if (valueIsField) {
            result.add((String) value);
        }
        for (Object[] nest : nests) {
            result.addAll(((QFilter) nest[1]).properties());
        }
        return result;
    }

    /** True where the filter holds for the values that the resolver gives by property path. */
    public boolean test(Function<String, Object> resolver) {
        boolean orResult = false;
        boolean andResult = testSelf(resolver);
        for (Object[] nest : nests) {
            QFilter f = (QFilter) nest[1];
            if ("and".equals(nest[0])) {
                andResult = andResult && f.test(resolver);
            } else {
                orResult = orResult || andResult;
                andResult = f.test(resolver);
            }
        }
        return orResult || andResult;
    }

    private boolean testSelf(Function<String, Object> resolver) {
        if (property == null) {
            return true;
        }
        Object actual = resolver.apply(property);
        Object value = valueIsField ? resolver.apply((String) this.value) : this.value;
        switch (cp) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
            case "<>":
                return compare(actual, value) != 0;
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case "in":
                return in(actual, value);
            case "not in":
                return !in(actual, value);
            case "like":
            // ftlike is matched here as a plain like pattern, not by the platform's full-text
            // search.
            case "ftlike":
                return like(actual, value);
            case "not like":
                return !like(actual, value);
            case "is null":
                return isBlank(actual);
            case "is not null":
                return !isBlank(actual);
            default:
                throw new UnsupportedOperationException("filter operator " + cp);
        }
    }

    private static boolean isBlank(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || v.toString().trim().isEmpty();
    }

    private static boolean in(Object actual, Object values) {
        Collection<?> items;
        if (values instanceof Collection) {
            items = (Collection<?>) values;
        } else if (values instanceof Object[]) {
            items = Arrays.asList((Object[]) values);
        } else if (values != null && values.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(values); i++) {
                list.add(java.lang.reflect.Array.get(values, i));
            }
            items = list;
        } else {
            items = Arrays.asList(values);
        }
        for (Object item : items) {
            if (compare(actual, item) == 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object actual, Object pattern) {
        if (actual == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(actual.toString()).matches();
    }

    /** Compares two values the way the database would: numbers, dates, flags and texts. */
    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            if (isBlank(a) && isBlank(b)) {
                return 0;
            }
            // null is a zero, a false or a check box's '0'
            Object other = a == null ? b : a;
            if (other instanceof Number && ((Number) other).doubleValue() == 0 || Boolean.FALSE.equals(other)
                    || "0".equals(other.toString().trim())) {
                return 0;
            }
            return a == null ? -1 : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(DynamicObject.toBoolean(a), DynamicObject.toBoolean(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = DynamicObject.toDate(a);
            Date db = DynamicObject.toDate(b);
            return da.compareTo(db);
        }
        if ((a instanceof Number || b instanceof Number) && numeric(a) && numeric(b)) {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
        }
        // Texts compare here by Java's char order after trimming, not by the database's collation.
        return a.toString().trim().compareTo(b.toString().trim());
    }

    private static boolean numeric(Object v) {
        return v instanceof Number || v.toString().trim().matches("-?\\d+(\\.\\d+)?");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
