// Stand-in for the base library's compare result: source ids paired with target ids by one rule group.
package kd.tmc.fbp.common.compare.result;

import java.util.HashSet;
import java.util.Set;

public class CompareResult {
    private final Set<Object> tarIdSet;
    private final Set<Object> srcIdSet;
    private Object ruleId;

    /** Targets first, then sources. */
    public CompareResult(Set<Object> tarIdSet, Set<Object> srcIdSet) {
        this.tarIdSet = new HashSet<>(tarIdSet);
        this.srcIdSet = new HashSet<>(srcIdSet);
    }

    public Set<Object> getSrcIdSet() {
        return srcIdSet;
    }

    public Set<Object> getTarIdSet() {
        return tarIdSet;
    }

    /** Several sources that all pair with the same several targets. */
    public boolean isMultiRes() {
        return srcIdSet.size() > 1 && tarIdSet.size() > 1;
    }

    public Object getRuleId() {
        return ruleId;
    }

    public void setRuleId(Object ruleId) {
        this.ruleId = ruleId;
    }

    @Override
    public String toString() {
        return "{rule " + ruleId + ": " + srcIdSet + " -> " + tarIdSet + "}";
    }
}
