// Stand-in for the base library's multi-rule compare strategy: rule groups are tried in order; each pairs the source and target records left in the data where all its rules agree, and hands the pairings to handleResult, which decides what is matched; only a strategy takes matched records out (removeFromDataList) before the next group.
package kd.tmc.fbp.common.compare.strategy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fbp.common.compare.data.CompareData;
import kd.tmc.fbp.common.compare.data.CompareDataGetter;
import kd.tmc.fbp.common.compare.data.ComparePropValue;
import kd.tmc.fbp.common.compare.data.CompareRule;
import kd.tmc.fbp.common.compare.data.CompareRuleGroup;
import kd.tmc.fbp.common.compare.result.CompareResult;

public abstract class AbstractMultiRuleCompareStrategy {
    private static final String ID = "id";
    private static final String ONE_TO_ONE = "1";

    private final List<CompareRuleGroup> ruleGroups;
    private final boolean withinGroupIds;

    /**
     * @param ruleGroups     the rule groups, in the order they are tried
     * @param withinGroupIds whether a group pairs only the records its source and target id sets name
     */
    protected AbstractMultiRuleCompareStrategy(List<CompareRuleGroup> ruleGroups, boolean withinGroupIds) {
        this.ruleGroups = ruleGroups;
        this.withinGroupIds = withinGroupIds;
    }

    /** Runs every group over the data and returns the results the groups accepted, each with its group's rule id. */
    public List<CompareResult> compare(List<CompareData> srcDataList, List<CompareData> tarDataList) {
        List<CompareResult> accepted = new ArrayList<>();
        for (CompareRuleGroup group : ruleGroups) {
            List<CompareResult> candidates = pair(group, srcDataList, tarDataList);
            List<CompareResult> results = handleResult(candidates, srcDataList, tarDataList, group);
            for (CompareResult result : results) {
                result.setRuleId(group.getRuleId());
                accepted.add(result);
            }
        }
        return accepted;
    }

    /**
     * Decides which candidate pairings are matched. The base accepts none by itself: a strategy says which.
     */
    protected List<CompareResult> handleResult(List<CompareResult> resultList, List<CompareData> srcDataList,
                                               List<CompareData> tarDataList, CompareRuleGroup compareRuleGrp) {
        return new ArrayList<>();
    }

    /** Takes the records with the given ids out of the data, so that later groups no longer see them. */
    protected void removeFromDataList(List<CompareData> dataList, Set<Object> ids) {
        for (CompareData data : dataList) {
            data.getPropValues().removeIf(v -> ids.contains(v.getId()));
        }
    }

    /**
     * Candidate pairings of one group: each source with the targets on which all the group's rules agree
     * (amount rules only where the relation is one to one; otherwise sums are the strategy's business).
     * Sources with the same targets form one result.
     */
    private List<CompareResult> pair(CompareRuleGroup group, List<CompareData> srcDataList, List<CompareData> tarDataList) {
        CompareDataGetter src = new CompareDataGetter(srcDataList);
        CompareDataGetter tar = new CompareDataGetter(tarDataList);
        List<Object> srcIds = ids(srcDataList, group.getSrcIdSet());
        List<Object> tarIds = ids(tarDataList, group.getTarIdSet());
        boolean oneToOne = group.getMatchRel() == null || ONE_TO_ONE.equals(group.getMatchRel());
        Map<Set<Object>, Set<Object>> byTargets = new LinkedHashMap<>();
        for (Object srcId : srcIds) {
            Set<Object> targets = new LinkedHashSet<>();
            for (Object tarId : tarIds) {
                boolean agree = true;
                for (CompareRule rule : group.getCompareRuleList()) {
                    if (rule.isAmountMatch() && !oneToOne) {
                        continue;
                    }
                    if (!rule.test(src.getCompareValue(rule.getPropNameSrc(), srcId), tar.getCompareValue(rule.getPropNameTgt(), tarId))) {
                        agree = false;
                        break;
                    }
                }
                if (agree) {
                    targets.add(tarId);
                }
            }
            if (!targets.isEmpty()) {
                byTargets.computeIfAbsent(targets, k -> new LinkedHashSet<>()).add(srcId);
            }
        }
        List<CompareResult> results = new ArrayList<>();
        byTargets.forEach((targets, sources) -> results.add(new CompareResult(targets, sources)));
        return results;
    }

    /** The ids still in the data, limited to the group's id set where the strategy asks for it. */
    private List<Object> ids(List<CompareData> dataList, Set<Object> groupIds) {
        Set<Object> ids = new LinkedHashSet<>();
        for (CompareData data : dataList) {
            if (ID.equals(data.getPropName())) {
                for (ComparePropValue v : data.getPropValues()) {
                    if (!withinGroupIds || groupIds == null || groupIds.contains(v.getId())) {
                        ids.add(v.getId());
                    }
                }
            }
        }
        return new ArrayList<>(ids);
    }
}
