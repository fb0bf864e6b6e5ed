/*
 * Lowercase codes recording how a transaction detail was posted: by hand, by rule, by automatic or
 * manual matching, by claim, by merging, or by the other matching modes listed.
 */
package kd.tmc.bei.common.enums;

/**
 * 交易明细入账方式
 */
public enum ReceredWayEnum {
    HAND("hand"), RULE("rule"), AUTOMATCH("automatch"), CLAIM("claim"), BEIPAY("beipay"), HANDMATCH("handmatch"),
    HANDMERGE("handmerge"), DIFFERMATCH("differmatch"), REVERSEMATCH("reversematch"), SINGLEMATCH("singlematch");

    private final String value;

    ReceredWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
