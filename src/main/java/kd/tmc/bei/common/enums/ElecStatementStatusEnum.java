/*
 * Reconciliation status of an electronic statement; the stored value is the constant name itself.
 */
package kd.tmc.bei.common.enums;

/**
 * 电子对账单银行对账状态：待对账、已对账
 */
public enum ElecStatementStatusEnum {
    OP, OC;

    public String getValue() {
        return name();
    }
}
