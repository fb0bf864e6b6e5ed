/*
 * Stored codes telling whether a query task was run by hand or by the scheduler.
 */
package kd.tmc.bei.common.enums;

/**
 * 查询任务的执行方式：手工执行、调度执行
 */
public enum ExecuteWayEnum {
    HAND("hand"), SCHEDULE("schedule");

    private final String value;

    ExecuteWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
