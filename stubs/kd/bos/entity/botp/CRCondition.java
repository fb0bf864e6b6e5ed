// Stand-in for the platform's conversion rule condition, as saved in JSON: filter rows, or an expression instead; buildFullFormula gives the text FormulaGetHandle evaluates ("field op 'value'" joined by AND / OR).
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
            formula.append(row.getFieldName()).append(' ').append(row.getCompareType() == null ? "=" : row.getCompareType())
                    .append(" '").append(row.getValue() == null ? "" : row.getValue().replace("'", "''")).append('\'');
        }
        if (!expression.trim().isEmpty()) {
            return formula.length() == 0 ? expression : "(" + formula + ") AND (" + expression + ")";
        }
        return formula.toString();
    }
}
