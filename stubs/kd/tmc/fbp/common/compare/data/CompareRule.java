// Stand-in for the base library's compare rule: a source property and a target property that must agree, equal, by text (contained, right part, either way, or the last N characters) or by dates within N days.
package kd.tmc.fbp.common.compare.data;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class CompareRule {

    public enum Symbol {
        EQUALS, STR_MATCH, DATE_DIFF
    }

    private Symbol symbol = Symbol.EQUALS;
    private int extraVal;
    private boolean amountMatch;
    private String propNameSrc;
    private String propNameTgt;
    private boolean nullMatch;
    private boolean allNullMatch;

    public Symbol getSymbol() {
        return symbol;
    }

    public void setSymbol(Symbol symbol) {
        this.symbol = symbol;
    }

    /** STR_MATCH: 1 target contains source, -1 one ends with the other, 0 either contains the other, N > 1 the last N characters agree. DATE_DIFF: days apart at most. */
    public void setExtraVal(int extraVal) {
        this.extraVal = extraVal;
    }

    public boolean isAmountMatch() {
        return amountMatch;
    }

    public void setAmountMatch(boolean amountMatch) {
        this.amountMatch = amountMatch;
    }

    public String getPropNameSrc() {
        return propNameSrc;
    }

    public void setPropNameSrc(String propNameSrc) {
        this.propNameSrc = propNameSrc;
    }

    public String getPropNameTgt() {
        return propNameTgt;
    }

    public void setPropNameTgt(String propNameTgt) {
        this.propNameTgt = propNameTgt;
    }

    /** A blank value on one side agrees with anything. */
    public void setNullMatch(boolean nullMatch) {
        this.nullMatch = nullMatch;
    }

    /** Blank values on both sides agree. */
    public void setAllNullMatch(boolean allNullMatch) {
        this.allNullMatch = allNullMatch;
    }

    /** Whether a source value and a target value agree under this rule. */
    public boolean test(Object src, Object tar) {
        boolean srcBlank = blank(src);
        boolean tarBlank = blank(tar);
        if (srcBlank && tarBlank) {
            return allNullMatch;
        }
        if (srcBlank || tarBlank) {
            return nullMatch;
        }
        switch (symbol) {
            case STR_MATCH:
                return textMatch(src.toString().trim(), tar.toString().trim());
            case DATE_DIFF:
                Date a = DynamicObject.toDate(src);
                Date b = DynamicObject.toDate(tar);
                return Math.abs(a.getTime() - b.getTime()) <= extraVal * 86400000L;
            default:
                return same(src, tar);
        }
    }

    private boolean textMatch(String src, String tar) {
        if (extraVal == 1) {
            return tar.contains(src);
        }
        if (extraVal == -1) {
            return src.endsWith(tar) || tar.endsWith(src);
        }
        if (extraVal > 1) {
            return src.length() >= extraVal && tar.length() >= extraVal
                    && src.substring(src.length() - extraVal).equals(tar.substring(tar.length() - extraVal));
        }
        return src.contains(tar) || tar.contains(src);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().trim().equals(b.toString().trim());
    }

    private static boolean blank(Object v) {
        return v == null || v.toString().trim().isEmpty();
    }
}
