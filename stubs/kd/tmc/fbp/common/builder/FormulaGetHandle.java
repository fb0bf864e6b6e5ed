// Stand-in for the base library's formula evaluator: the value of a filter formula on the fields of one row.
package kd.tmc.fbp.common.builder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The formula: fields by name, texts in quotes, numbers, true/false/null, the comparisons
 * = == <> != > >= < <= like and in (...), and/or/not, brackets, and the functions IsCustomer(x) and
 * IsSupplier(x) (a customer or a supplier of that name exists).
 */
public class FormulaGetHandle<T> {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:('[^']*'|\"[^\"]*\")|(\\d+(?:\\.\\d+)?)|(<=|>=|<>|!=|==|=|<|>|\\(|\\)|,)|([\\p{L}_][\\p{L}\\p{N}_.]*))");

    private final ISingleTaskContext context;
    private final String formula;
    private final T defaultValue;
    private List<String> tokens;
    private int position;
    private Map<String, DynamicProperty> fields;
    private DynamicObject row;
    private Map<String, Object> variables;

    public FormulaGetHandle(ISingleTaskContext context, String formula, T defaultValue) {
        this.context = context;
        this.formula = formula;
        this.defaultValue = defaultValue;
    }

    /** The value on the row: a field is read through its property, else taken from the variables. */
    @SuppressWarnings("unchecked")
    public synchronized T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject row,
                                         Map<String, Object> variables) {
        this.fields = fldProperties;
        this.row = row;
        this.variables = variables;
        this.tokens = tokens(formula);
        this.position = 0;
        Object value = or();
        if (position < tokens.size()) {
            throw new KDBizException("Formula error near " + tokens.get(position) + ": " + formula);
        }
        if (defaultValue instanceof Boolean) {
            return (T) Boolean.valueOf(truth(value));
        }
        return value == null ? defaultValue : (T) value;
    }

    private static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(text);
        int at = 0;
        while (!text.substring(at).trim().isEmpty()) {
            if (!m.find(at) || m.start() != at) {
                throw new KDBizException("Formula error at " + at + ": " + text);
            }
            tokens.add(m.group().trim());
            at = m.end();
        }
        return tokens;
    }

    private String peek() {
        return position < tokens.size() ? tokens.get(position) : "";
    }

    private boolean accept(String token) {
        if (peek().equalsIgnoreCase(token)) {
            position++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw new KDBizException("Formula error: " + token + " expected in " + formula);
        }
    }

    private Object or() {
        Object value = and();
        while (accept("or")) {
            value = truth(and()) || truth(value);
        }
        return value;
    }

    private Object and() {
        Object value = not();
        while (accept("and")) {
            value = truth(not()) && truth(value);
        }
        return value;
    }

    private Object not() {
        return accept("not") ? !truth(not()) : compare();
    }

    private Object compare() {
        Object left = primary();
        String op = peek().toLowerCase();
        switch (op) {
            case "=":
            case "==":
            case "<>":
            case "!=":
            case ">":
            case ">=":
            case "<":
            case "<=":
            case "like":
                position++;
                return new QFilter("v", "==".equals(op) ? "=" : op, primary()).test(p -> left);
            case "in":
                position++;
                expect("(");
                List<Object> values = new ArrayList<>();
                do {
                    values.add(primary());
                } while (accept(","));
                expect(")");
                return new QFilter("v", "in", values).test(p -> left);
            default:
                return left;
        }
    }

    private Object primary() {
        String token = peek();
        position++;
        if ("(".equals(token)) {
            Object value = or();
            expect(")");
            return value;
        }
        if (token.startsWith("'") || token.startsWith("\"")) {
            return token.substring(1, token.length() - 1);
        }
        if (!token.isEmpty() && Character.isDigit(token.charAt(0))) {
            return new BigDecimal(token);
        }
        if ("true".equalsIgnoreCase(token) || "false".equalsIgnoreCase(token)) {
            return Boolean.valueOf(token);
        }
        if ("null".equalsIgnoreCase(token)) {
            return null;
        }
        if (token.isEmpty() || !Character.isLetter(token.charAt(0)) && token.charAt(0) != '_') {
            throw new KDBizException("Formula error near " + token + ": " + formula);
        }
        if (accept("(")) {
            Object arg = or();
            expect(")");
            return function(token, arg);
        }
        return field(token);
    }

    private Object function(String name, Object arg) {
        String entity;
        if ("IsCustomer".equalsIgnoreCase(name)) {
            entity = "bd_customer";
        } else if ("IsSupplier".equalsIgnoreCase(name)) {
            entity = "bd_supplier";
        } else {
            throw new KDBizException("Unknown formula function " + name);
        }
        return arg != null && QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("name", "=", arg)});
    }

    private Object field(String name) {
        if (fields != null && fields.containsKey(name)) {
            DynamicProperty property = fields.get(name);
            return property == null ? row.get(name) : property.getValue(row);
        }
        if (variables != null && variables.containsKey(name)) {
            return variables.get(name);
        }
        throw new KDBizException(String.format("Unknown field %s in the formula on %s.", name,
                context == null || context.getSrcEntityType() == null ? "" : context.getSrcEntityType().getName()));
    }

    private static boolean truth(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }
}
