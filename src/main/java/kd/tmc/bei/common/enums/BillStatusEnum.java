/*
 * Each bill status is stored as the single-letter code that getValue returns.
 */
package kd.tmc.bei.common.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C"), PAY("D"), DEAD("F"), CHARGEBANK("G"), DRAFTING("H");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
