// Stand-in for the platform's data set expressions: fields, numbers, texts, * / + -, comparisons, case when, to_date, to_char, to_int.
package kd.bos.algo;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class Expr {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:(\\d+(?:\\.\\d+)?)|'([^']*)'|([A-Za-z_][\\w.]*)|(>=|<=|<>|!=|[-+*/(),<>=]))");
    private final List<Object[]> tokens = new ArrayList<>();
    private final Function<String, Object> fields;
    private int pos;

    private Expr(String text, Function<String, Object> fields) {
        Matcher m = TOKEN.matcher(text);
        int at = 0;
        while (at < text.length() && m.find(at) && m.start() == at) {
            for (int g = 1; g <= 4; g++) {
                if (m.group(g) != null) {
                    tokens.add(new Object[]{g, m.group(g)});
                }
            }
            at = m.end();
        }
        this.fields = fields;
    }

    /** The value of the expression, reading the fields it names through fields. */
    public static Object eval(String text, Function<String, Object> fields) {
        return new Expr(text, fields).expr();
    }

    /** The field names the expression reads. */
    public static List<String> fieldsOf(String text) {
        List<String> names = new ArrayList<>();
        Expr e = new Expr(text, f -> null);
        for (int i = 0; i < e.tokens.size(); i++) {
            Object[] t = e.tokens.get(i);
            boolean call = i + 1 < e.tokens.size() && "(".equals(e.tokens.get(i + 1)[1]);
            if ((int) t[0] == 3 && !call && !List.of("case", "when", "then", "else", "end", "and", "or")
                    .contains(((String) t[1]).toLowerCase())) {
                names.add((String) t[1]);
            }
        }
        return names;
    }

    /** Whether an item is an expression rather than a field name. */
    public static boolean isExpression(String text) {
        return !text.trim().matches("[A-Za-z_][\\w.]*");
    }

    private String peek() {
        return pos < tokens.size() ? ((String) tokens.get(pos)[1]) : "";
    }

    private boolean accept(String word) {
        if (peek().equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private Object expr() {
        Object left = additive();
        String op = peek();
        if (List.of(">", "<", ">=", "<=", "=", "<>", "!=").contains(op)) {
            pos++;
            Object right = additive();
            if (left == null || right == null) {
                return false;
            }
            int c = QFilter.compare(left, right);
            switch (op) {
                case ">": return c > 0;
                case "<": return c < 0;
                case ">=": return c >= 0;
                case "<=": return c <= 0;
                case "=": return c == 0;
                default: return c != 0;
            }
        }
        return left;
    }

    private Object additive() {
        Object v = term();
        while ("+".equals(peek()) || "-".equals(peek())) {
            boolean plus = "+".equals(tokens.get(pos++)[1]);
            Object r = term();
            v = v == null || r == null ? null : plus ? decimal(v).add(decimal(r)) : decimal(v).subtract(decimal(r));
        }
        return v;
    }

    private Object term() {
        Object v = unary();
        while ("*".equals(peek()) || "/".equals(peek())) {
            boolean times = "*".equals(tokens.get(pos++)[1]);
            Object r = unary();
            v = v == null || r == null ? null : times ? decimal(v).multiply(decimal(r)) : decimal(v).divide(decimal(r), 10, java.math.RoundingMode.HALF_UP);
        }
        return v;
    }

    private Object unary() {
        if (accept("-")) {
            Object v = unary();
            return v == null ? null : decimal(v).negate();
        }
        return primary();
    }

    private Object primary() {
        Object[] t = tokens.get(pos++);
        int kind = (int) t[0];
        String text = (String) t[1];
        if (kind == 1) {
            return new BigDecimal(text);
        }
        if (kind == 2) {
            return text;
        }
        if ("(".equals(text)) {
            Object v = expr();
            accept(")");
            return v;
        }
        if ("case".equalsIgnoreCase(text)) {
            Object result = null;
            boolean found = false;
            while (accept("when")) {
                boolean holds = Boolean.TRUE.equals(expr());
                accept("then");
                Object v = expr();
                if (holds && !found) {
                    result = v;
                    found = true;
                }
            }
            if (accept("else")) {
                Object v = expr();
                result = found ? result : v;
            }
            accept("end");
            return result;
        }
        if ("(".equals(peek())) {
            pos++;
            List<Object> args = new ArrayList<>();
            while (!accept(")")) {
                args.add(expr());
                accept(",");
            }
            return call(text.toLowerCase(), args);
        }
        return fields.apply(text);
    }

    private static Object call(String name, List<Object> args) {
        Object v = args.get(0);
        switch (name) {
            case "to_char":
                return v == null ? null : new SimpleDateFormat(javaPattern(args.get(1))).format(DynamicObject.toDate(v));
            case "to_date":
                try {
                    return v == null ? null : new SimpleDateFormat(javaPattern(args.get(1))).parse(v.toString());
                } catch (java.text.ParseException e) {
                    throw new IllegalArgumentException(e);
                }
            case "to_int":
                return v == null ? null : (int) DynamicObject.toLong(v instanceof String && !((String) v).matches("-?\\d+") ? Boolean.valueOf(Boolean.parseBoolean((String) v)) : v);
            default:
                throw new IllegalArgumentException("unknown function " + name);
        }
    }

    private static String javaPattern(Object format) {
        return format.toString().replace("YYYY", "yyyy").replace("DD", "dd").replace("hh24", "HH").replace("mi", "mm");
    }

    private static BigDecimal decimal(Object v) {
        return v instanceof Date ? BigDecimal.valueOf(((Date) v).getTime()) : DynamicObject.toDecimal(v);
    }
}
