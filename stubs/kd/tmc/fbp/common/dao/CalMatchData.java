// Stand-in for the base library's match calculation data: the rule groups and the source and target records of one run.
package kd.tmc.fbp.common.dao;

import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.compare.data.CompareRuleGroup;

public class CalMatchData {
    private Long ruleId;
    private List<CompareRuleGroup> compareRuleGroupList;
    private List<Map<String, Object>> srcDataList;
    private List<Map<String, Object>> tarDataList;

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public List<CompareRuleGroup> getCompareRuleGroupList() {
        return compareRuleGroupList;
    }

    public void setCompareRuleGroupList(List<CompareRuleGroup> compareRuleGroupList) {
        this.compareRuleGroupList = compareRuleGroupList;
    }

    public List<Map<String, Object>> getSrcDataList() {
        return srcDataList;
    }

    public void setSrcDataList(List<Map<String, Object>> srcDataList) {
        this.srcDataList = srcDataList;
    }

    public List<Map<String, Object>> getTarDataList() {
        return tarDataList;
    }

    public void setTarDataList(List<Map<String, Object>> tarDataList) {
        this.tarDataList = tarDataList;
    }
}
