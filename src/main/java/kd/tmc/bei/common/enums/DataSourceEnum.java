/*
 * Gives the stored code for where a record came from: downloaded through the bank link or
 * generated by a scheduled job.
 */
package kd.tmc.bei.common.enums;

/**
 * 数据来源：银企下载、由明细生成（调度）
 */
public enum DataSourceEnum {
    FROMBANK("frombank"), FROMSCHEDULE("fromschedule");

    private final String value;

    DataSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
