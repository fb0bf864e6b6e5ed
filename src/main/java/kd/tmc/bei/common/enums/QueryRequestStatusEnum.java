/*
 * Lifecycle codes of a query request record, 0 to 3, from not started through querying to success
 * or failure.
 */
package kd.tmc.bei.common.enums;

/**
 * 查询请求记录状态
 */
public enum QueryRequestStatusEnum {
    NOSTART("0"), QUERYING("1"), SUCCESS("2"), FAILED("3");

    private final String value;

    QueryRequestStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
