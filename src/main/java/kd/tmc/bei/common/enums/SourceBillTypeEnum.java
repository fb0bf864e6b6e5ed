package kd.tmc.bei.common.enums;

/**
 * 业务单据类型
 */
public enum SourceBillTypeEnum {
    PAYBILL("cas_paybill"), PAYBILL_SYNONYM("cas_paybill_syn"), PAYBILL_CASH("cas_paybill_cash"), PAYBILL_DCEP("cas_paybill_dcep");

    private final String value;

    SourceBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
