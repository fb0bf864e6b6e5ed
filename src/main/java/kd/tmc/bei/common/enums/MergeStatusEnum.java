/*
 * Holds the one merge status code, 1, which MARFED stores for a claim notice.
 */
package kd.tmc.bei.common.enums;

/**
 * 认领通知单合并状态
 */
public enum MergeStatusEnum {
    MARFED("1");

    private final String value;

    MergeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
