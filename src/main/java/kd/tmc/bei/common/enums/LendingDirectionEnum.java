/*
 * Debit/credit direction codes: incoming is stored as 2 and outgoing as 1, the reverse of
 * declaration order.
 */
package kd.tmc.bei.common.enums;

/**
 * 借贷方向
 */
public enum LendingDirectionEnum {
    IN("2"), OUT("1");

    private final String value;

    LendingDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
