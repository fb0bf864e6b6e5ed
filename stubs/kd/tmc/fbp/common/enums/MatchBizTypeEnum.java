// Stand-in for the base library's business types of smart matching: the value, the record code of the
// pre-match result and the bill's bank check flag field.
package kd.tmc.fbp.common.enums;

public enum MatchBizTypeEnum {
    PAY("pay", "1", "bankcheckflag"),
    REC("rec", "2", "bankcheckflag"),
    AGENTPAY("agentpay", "3", "bankcheckflag"),
    TRANSUP("transup", "4", "entrys.bankcheckflag"),
    TRANSDOWN("transdown", "5", "entrys.bankcheckflag"),
    TRANSHANDLE("transhandle", "6", "beibankcheckflag"),
    EXCHANGE("exchange", "7", "buybankcheckflag");

    private final String value;
    private final String record;
    private final String bankCheckFlagProp;

    MatchBizTypeEnum(String value, String record, String bankCheckFlagProp) {
        this.value = value;
        this.record = record;
        this.bankCheckFlagProp = bankCheckFlagProp;
    }

    public String getValue() {
        return value;
    }

    public String getRecord() {
        return record;
    }

    public String getBankCheckFlagProp() {
        return bankCheckFlagProp;
    }

    public static MatchBizTypeEnum getMatchBizTypeEnum(String value) {
        for (MatchBizTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
