/*
 * WAIT, CLAIMED and SURE carry the codes 1, 2 and 3 that are stored as a claim notice's claim
 * status.
 */
package kd.tmc.bei.common.enums;

/**
 * 认领通知单认领状态
 */
public enum ClaimStatusEnum {
    WAIT("1"), CLAIMED("2"), SURE("3");

    private final String value;

    ClaimStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
