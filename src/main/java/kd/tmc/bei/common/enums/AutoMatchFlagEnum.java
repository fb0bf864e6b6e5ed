/*
 * Each match status is stored as a one-digit string, running from "0" for none to "3" for error.
 */
package kd.tmc.bei.common.enums;

/**
 * 业务单据匹配状态：未匹配、部分匹配、全部匹配、匹配异常
 */
public enum AutoMatchFlagEnum {
    NONE("0"), SOME("1"), ALL("2"), ERROR("3");

    private final String value;

    AutoMatchFlagEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
