// Stand-in for the base library's relations of a match plan row: equal, contained, right part, either way, date difference.
package kd.tmc.fbp.common.enums;

public enum MatchPlanEnum {
    EQUALS("equals"), LIKE("like"), LIKERIGHT("likeright"), LIKEBOTH("likeboth"), DIFF("diff");

    private final String value;

    MatchPlanEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
