/*
 * The only query type a query task can carry, transaction detail, stored as transdetail.
 */
package kd.tmc.bei.common.enums;

/**
 * 查询任务的查询类型：交易明细
 */
public enum QueryTypeEnum {
    TRANSDETAIL("transdetail");

    private final String value;

    QueryTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
