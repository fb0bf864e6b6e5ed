/*
 * NOTICECLAIM, CANCELMATCH and BEIPAY map to the lowercase codes written as the operation type of
 * a flow confirmation log entry.
 */
package kd.tmc.bei.common.enums;

/**
 * 流水确认日志的操作类型
 */
public enum FlowOperateTypeEnum {
    NOTICECLAIM("noticeclaim"), CANCELMATCH("cancelmatch"), BEIPAY("beipay");

    private final String value;

    FlowOperateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
