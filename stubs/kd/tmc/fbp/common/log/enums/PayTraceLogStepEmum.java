// Stand-in for the base library's payment trace steps.
package kd.tmc.fbp.common.log.enums;

public enum PayTraceLogStepEmum {
    PAY;

    public String getValue() {
        return name().toLowerCase();
    }
}
