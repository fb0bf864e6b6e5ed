// Stand-in for the base library's smart-match states of a bill.
package kd.tmc.fbp.common.enums;

public enum MatchStatusEnum {
    SMARTMATCH("1"), UNSMARTMATCH("0"), NONEEDMATCH("4");

    private final String value;

    MatchStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
