/*
 * Posting status codes of a transaction detail: 0 for not posted, 1 for posted.
 */
package kd.tmc.bei.common.enums;

/**
 * 交易明细入账状态
 */
public enum ReceredTypeEnum {
    UNRECERED("0"), RECERED("1");

    private final String value;

    ReceredTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
