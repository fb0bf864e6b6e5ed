// Stand-in for the platform's conversion rule condition, as saved in JSON: filter rows and an expression; buildFullFormula gives the text FormulaGetHandle evaluates (the rows as "field op 'value'" joined by AND, and that ANDed with the expression).
package kd.bos.entity.botp;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;

public class CRCondition {
    private String expression = "";
    private FilterCondition filterCondition = new FilterCondition();

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression == null ? "" : expression;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String buildFullFormula(MainEntityType entityType) {
        StringBuilder formula = new StringBuilder();
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            if (formula.length() > 0) {
                formula.append(" AND ");
            }
            String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim();
            formula.append(row.getFieldName()).append(' ').append(cp);
            if (!cp.toLowerCase().endsWith("null")) {
                formula.append(" '").append(row.getValue() == null ? "" : row.getValue().replace("'", "''")).append('\'');
            }
        }
        if (!expression.trim().isEmpty()) {
            return formula.length() == 0 ? expression : "(" + formula + ") AND (" + expression + ")";
        }
        return formula.toString();
    }
}
