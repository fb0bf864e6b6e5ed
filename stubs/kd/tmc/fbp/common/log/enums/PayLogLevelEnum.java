// Stand-in for the base library's payment trace levels.
package kd.tmc.fbp.common.log.enums;

public enum PayLogLevelEnum {
    INFO, ERROR;

    public String getValue() {
        return name();
    }
}
