/*
 * Each message template constant carries a fixed template number and a message tag, both exposed
 * through getters.
 */
package kd.tmc.bei.common.enums;

/**
 * 银企消息模板：模板编号与消息标签
 */
public enum BeiMsgTemplateEnum {
    BANK_PAYBILL_REFUND("bei_bankpaybill_refund", "refund");

    private final String templateNumber;
    private final String msgTag;

    BeiMsgTemplateEnum(String templateNumber, String msgTag) {
        this.templateNumber = templateNumber;
        this.msgTag = msgTag;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public String getMsgTag() {
        return msgTag;
    }
}
