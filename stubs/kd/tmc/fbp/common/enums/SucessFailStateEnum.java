// Stand-in for the base library's success / failure state of an operation on an entry.
package kd.tmc.fbp.common.enums;

public enum SucessFailStateEnum {
    SUCCESS("success"),
    FAILED("failed");

    private final String value;

    SucessFailStateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
