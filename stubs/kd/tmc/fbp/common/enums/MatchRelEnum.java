// Stand-in for the base library's match relations of a smart-match rule entry.
package kd.tmc.fbp.common.enums;

public enum MatchRelEnum {
    ONE_TO_ONE("1"), ONE_TO_MANY("2"), MANY_TO_ONE("3");

    private final String value;

    MatchRelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static MatchRelEnum getByValue(String value) {
        for (MatchRelEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
