// Stand-in for the base library's rule group: the rules that must all hold, the relation of the match, the records it may pair and the id of the rule entry it stands for.
package kd.tmc.fbp.common.compare.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CompareRuleGroup {
    private List<CompareRule> compareRuleList = new ArrayList<>();
    private boolean enableMultiRes;
    private String matchRel;
    private Set<Object> srcIdSet = new HashSet<>();
    private Set<Object> tarIdSet = new HashSet<>();
    private Object ruleId;

    public List<CompareRule> getCompareRuleList() {
        return compareRuleList;
    }

    public void setCompareRuleList(List<CompareRule> compareRuleList) {
        this.compareRuleList = compareRuleList;
    }

    public boolean isEnableMultiRes() {
        return enableMultiRes;
    }

    public void setEnableMultiRes(Boolean enableMultiRes) {
        this.enableMultiRes = enableMultiRes != null && enableMultiRes;
    }

    public String getMatchRel() {
        return matchRel;
    }

    public void setMatchRel(String matchRel) {
        this.matchRel = matchRel;
    }

    public Set<Object> getSrcIdSet() {
        return srcIdSet;
    }

    public void setSrcIdSet(Set<Object> srcIdSet) {
        this.srcIdSet = srcIdSet;
    }

    public Set<Object> getTarIdSet() {
        return tarIdSet;
    }

    public void setTarIdSet(Set<Object> tarIdSet) {
        this.tarIdSet = tarIdSet;
    }

    public Object getRuleId() {
        return ruleId;
    }

    public void setRuleId(Object ruleId) {
        this.ruleId = ruleId;
    }
}
