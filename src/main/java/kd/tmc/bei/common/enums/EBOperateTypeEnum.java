/*
 * Enumerates the kinds of bank-link requests, each with the lowercase code that identifies it.
 * They cover payment, status sync and update, detail, balance and receipt queries, login list and
 * account sync, the electronic balance reconciliation steps, and statement queries.
 */
package kd.tmc.bei.common.enums;

/**
 * 银企操作类型：每类银企请求由对应的执行器执行
 */
public enum EBOperateTypeEnum {
    PAY("pay"), SYNC_STATUS("syncstatus"), UPDATE_STATUS("updatestatus"), UPDATE_STATUS_DIRECT("updatestatusdirect"),
    QUERY_DETAIL("querydetail"), QUERY_BALANCE("querybalance"), QUERY_ELE_RECEIPT("queryelereceipt"),
    GET_LOGIN_LIST("getloginlist"), SYNC_ACCT("syncacct"), QUERY_ELECBALANCE("queryelecbalance"),
    QUERY_ELECBALANCE_ACC("queryelecbalanceacc"), QUERY_ELECBALANCE_ACC_COMMITBE("queryelecbalanceacccommitbe"),
    QUERY_ELECBALANCE_ACC_FEEDBACK("queryelecbalanceaccfeedback"), QUERY_ELECBALANCE_ACC_SYNC("queryelecbalanceaccsync"),
    MATCH_ELECBALANCE("matchelecbalance"), QUERY_OFDSTATEMENT("queryofdstatement");

    private final String value;

    EBOperateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
