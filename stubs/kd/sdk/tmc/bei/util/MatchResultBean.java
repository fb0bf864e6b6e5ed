// Stand-in for the SDK's rule match result: a detail, the rule entry it matched and that entry's rule name.
package kd.sdk.tmc.bei.util;

public class MatchResultBean {
    private final Object id;
    private final Object entryRuleId;
    private final String newRuleName;

    public MatchResultBean(Object id, Object entryRuleId, String newRuleName) {
        this.id = id;
        this.entryRuleId = entryRuleId;
        this.newRuleName = newRuleName;
    }

    /** The id of the detail matched. */
    public Object getId() {
        return id;
    }

    /** The id of the rule's entry row that the detail matched. */
    public Object getEntryRuleId() {
        return entryRuleId;
    }

    /** The rule name of that entry row, the name the detail takes. */
    public String getNewRuleName() {
        return newRuleName;
    }
}
