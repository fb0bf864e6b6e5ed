// Stand-in for the base library's formula evaluator: conditions "field op value" (=, !=, <>, >, >=, <, <=, like, not like, in and not in a comma list) and "field is [not] null", IsCustomer(field) and IsSupplier(field), joined by AND, OR, NOT and parentheses, over the fields of a row; the default where the formula cannot be read.
package kd.tmc.fbp.common.builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormulaGetHandle<T> {
    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|<>|!=|>=|<=|[=<>()]|[A-Za-z_][A-Za-z0-9_.]*|-?\\d+(?:\\.\\d+)?)");

    private final String formula;
    private final T defaultValue;
    private List<String> tokens;
    private int pos;
    private DynamicObject row;

    public FormulaGetHandle(ISingleTaskContext context, String formula, T defaultValue) {
        this.formula = formula == null ? "" : formula;
        this.defaultValue = defaultValue;
    }

    @SuppressWarnings("unchecked")
    public T GetVchFldValue(Map<String, DynamicProperty> fieldProperties, DynamicObject dataEntity, Object option) {
        tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(formula);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (!formula.substring(end).trim().isEmpty()) {
            return defaultValue;
        }
        if (tokens.isEmpty()) {
            return (T) Boolean.TRUE;
        }
        pos = 0;
        row = dataEntity;
        try {
            boolean value = or();
            return pos == tokens.size() ? (T) Boolean.valueOf(value) : defaultValue;
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    private boolean or() {
        boolean value = and();
        while (accept("or")) {
            boolean next = and();
            value = value || next;
        }
        return value;
    }

    private boolean and() {
        boolean value = factor();
        while (accept("and")) {
            boolean next = factor();
            value = value && next;
        }
        return value;
    }

    private boolean factor() {
        if (accept("not")) {
            return !factor();
        }
        if (accept("(")) {
            boolean value = or();
            if (!accept(")")) {
                throw new IllegalArgumentException("missing )");
            }
            return value;
        }
        if (pos + 1 < tokens.size() && "(".equals(tokens.get(pos + 1))) {
            String function = tokens.get(pos);
            pos += 2;
            Object arg = row.get(tokens.get(pos++));
            if (!accept(")")) {
                throw new IllegalArgumentException("missing )");
            }
            return isBaseDataName(function, arg);
        }
        String field = tokens.get(pos++);
        String op = tokens.get(pos++).toLowerCase();
        if ("is".equals(op) || "not".equals(op)) {
            op += (accept("not") ? " not " : " ") + tokens.get(pos++).toLowerCase();
        }
        String literal = op.endsWith("null") ? "''" : tokens.get(pos++);
        Object value = literal.startsWith("'") ? literal.substring(1, literal.length() - 1).replace("''", "'") : literal;
        if (op.endsWith("in")) {
            value = Arrays.asList(String.valueOf(value).split(","));
        }
        Object actual = row.get(field);
        return new QFilter(field, op, value).test(path -> actual);
    }

    /** IsCustomer(field) / IsSupplier(field): a customer / supplier of the field's value as name exists. */
    private static boolean isBaseDataName(String function, Object name) {
        String entity;
        if ("IsCustomer".equalsIgnoreCase(function)) {
            entity = "bd_customer";
        } else if ("IsSupplier".equalsIgnoreCase(function)) {
            entity = "bd_supplier";
        } else {
            throw new IllegalArgumentException("unknown function " + function);
        }
        return name != null && QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("name", "=", name)});
    }

    private boolean accept(String word) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }
}
