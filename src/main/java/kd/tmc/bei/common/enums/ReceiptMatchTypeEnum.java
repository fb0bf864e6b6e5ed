/*
 * Codes for how an electronic receipt was matched to a transaction detail: 1 by exact receipt
 * number, 2 by parsing with a rule.
 */
package kd.tmc.bei.common.enums;

/**
 * 电子回单与交易明细的匹配方式：按回单编号精确匹配、按匹配规则解析匹配
 */
public enum ReceiptMatchTypeEnum {
    ACCURATE("1"), PARSE("2");

    private final String value;

    ReceiptMatchTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
