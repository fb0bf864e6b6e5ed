package kd.tmc.bei.common.enums;

/**
 * 交易明细入账方式
 */
public enum ReceredWayEnum {
    HAND("0"), RULE("1"), AUTOMATCH("2"), CLAIM("3"), BEIPAY("4"), HANDMATCH("5"), HANDMERGE("6"),
    DIFFERMATCH("7"), REVERSEMATCH("8"), SINGLEMATCH("9");

    private final String value;

    ReceredWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
