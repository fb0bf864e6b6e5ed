/*
 * Pairs each transfer bill kind with its entity key, which getName returns.
 */
package kd.tmc.bei.common.enums;

/**
 * 按分录匹配的资金上划、下拨单据
 */
public enum AutoMatchBillEnum {
    UP_BILL("fca_transupbill"), DOWN_BILL("fca_transdownbill");

    private final String name;

    AutoMatchBillEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
