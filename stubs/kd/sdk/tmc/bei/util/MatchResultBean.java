// Stand-in for the SDK's rule match result: a detail and the rec/pay rule entry it matched.
package kd.sdk.tmc.bei.util;

public class MatchResultBean {
    private final Object id;
    private final Object ruleId;
    private final Object entryRuleId;
    private final String newRuleName;

    public MatchResultBean(Object id, Object ruleId, Object entryRuleId, String newRuleName) {
        this.id = id;
        this.ruleId = ruleId;
        this.entryRuleId = entryRuleId;
        this.newRuleName = newRuleName;
    }

    /** The detail's id. */
    public Object getId() {
        return id;
    }

    public Object getRuleId() {
        return ruleId;
    }

    /** The id of the matched rule entry (cas_recpayrule.entryentity). */
    public Object getEntryRuleId() {
        return entryRuleId;
    }

    /** The matched entry's rule name. */
    public String getNewRuleName() {
        return newRuleName;
    }
}
