/*
 * Maps each kind of business bill a transaction detail can link to onto that bill's entity
 * identifier. The bills include cash payment and receipt bills, transfer bills and general ledger
 * vouchers, and getValue returns an identifier such as cas_paybill for PAYBILL.
 */
package kd.tmc.bei.common.enums;

/**
 * 交易明细关联的业务单据类型
 */
public enum SourceBillTypeEnum {
    PAYBILL("cas_paybill"), PAYBILL_SYNONYM("cas_paybill_synonym"), PAYBILL_CASH("cas_paybill_cash"),
    PAYBILL_DCEP("cas_paybill_dcep"), RECBILL("cas_recbill"), RECBILLIFM("ifm_recbill"),
    AGENTPAYBILL("cas_agentpaybill"), EXCHANGEBILL("cas_exchangebill"), TRANSFERBILL("cas_transferapply"),
    TRANSUPBILL("fca_transupbill"), TRANSDOWNBILL("fca_transdownbill"), TRANSHANDLEBILL("ifm_transhandlebill"),
    VOUCHER("gl_voucher");

    private final String value;

    SourceBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
