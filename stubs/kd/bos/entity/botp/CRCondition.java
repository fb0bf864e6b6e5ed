// Stand-in for the platform's conversion rule condition: a filter formula, kept as JSON {"expression": "..."}.
package kd.bos.entity.botp;

import kd.bos.entity.MainEntityType;

public class CRCondition {
    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** The whole formula on the entity's fields, "" where there is none. */
    public String buildFullFormula(MainEntityType entityType) {
        return expression == null ? "" : expression.trim();
    }
}
