/*
 * Rule codes used to trace related documents from an electronic receipt.
 */
package kd.tmc.bei.common.enums;

/**
 * 电子回单联查方案的查询规则：单据转换(BOTP)、关联关系、凭证(DAP)；规则以编码保存，名称即编码
 */
public enum ReceiptQueryTypeEnum {
    BOTP("botp"), RELATION("relation"), DAP("dap");

    private final String value;

    ReceiptQueryTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the code itself, so getName and getValue always agree.
     */
    public String getName() {
        return value;
    }
}
