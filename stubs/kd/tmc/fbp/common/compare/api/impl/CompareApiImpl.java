// Stand-in for the base library's compare service: the rule of an entity pair is an "fbp_comparerule" record of the store {srcentity, tarentity, entryentity: [{srcfield, tarfield, relation (equals, like, likeright, likeboth, diff), num}]}; a source and a target are paired where every row agrees and neither has another candidate.
package kd.tmc.fbp.common.compare.api.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.compare.CompareEngine;
import kd.tmc.fbp.common.compare.api.CompareApi;
import kd.tmc.fbp.common.compare.data.CompareData;
import kd.tmc.fbp.common.compare.data.CompareRule;
import kd.tmc.fbp.common.compare.data.CompareRuleGroup;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.compare.strategy.AbstractMultiRuleCompareStrategy;

public class CompareApiImpl implements CompareApi {
    private static final String RULE = "fbp_comparerule";

    @Override
    public List<CompareResult> compare(List<Object> srcIds, List<Object> tarIds, String srcEntity, String tarEntity, String groupField) {
        DynamicObjectCollection rows = QueryServiceHelper.query(RULE,
                "id,entryentity.srcfield,entryentity.tarfield,entryentity.relation,entryentity.num",
                new QFilter[]{new QFilter("srcentity", "=", srcEntity), new QFilter("tarentity", "=", tarEntity)});
        List<CompareRule> rules = new ArrayList<>();
        Set<String> srcFields = new LinkedHashSet<>();
        Set<String> tarFields = new LinkedHashSet<>();
        srcFields.add("id");
        tarFields.add("id");
        for (DynamicObject row : rows) {
            if (row.getString("entryentity.srcfield").isEmpty()) {
                continue;
            }
            CompareRule rule = new CompareRule();
            rule.setPropNameSrc(row.getString("entryentity.srcfield"));
            rule.setPropNameTgt(row.getString("entryentity.tarfield"));
            String relation = row.getString("entryentity.relation");
            if ("diff".equals(relation)) {
                rule.setSymbol(CompareRule.Symbol.DATE_DIFF);
            } else if (relation.startsWith("like")) {
                rule.setSymbol(CompareRule.Symbol.STR_MATCH);
                rule.setExtraVal("like".equals(relation) ? 1 : "likeright".equals(relation) ? -1 : 0);
            }
            if (!row.getString("entryentity.num").isEmpty()) {
                rule.setExtraVal(Integer.parseInt(row.getString("entryentity.num")));
            }
            rules.add(rule);
            srcFields.add(rule.getPropNameSrc());
            tarFields.add(rule.getPropNameTgt());
        }
        List<CompareResult> results = new ArrayList<>();
        if (rules.isEmpty()) {
            return results;
        }
        srcFields.add(groupField);
        tarFields.add(groupField);
        Map<Object, List<Map<String, Object>>> srcGroups = groups(srcEntity, srcFields, srcIds, groupField);
        Map<Object, List<Map<String, Object>>> tarGroups = groups(tarEntity, tarFields, tarIds, groupField);
        for (Map.Entry<Object, List<Map<String, Object>>> group : srcGroups.entrySet()) {
            if (!tarGroups.containsKey(group.getKey())) {
                continue;
            }
            CompareRuleGroup ruleGroup = new CompareRuleGroup();
            ruleGroup.setCompareRuleList(rules);
            ruleGroup.setRuleId(rows.get(0).get("id"));
            results.addAll(new CompareEngine(group.getValue(), tarGroups.get(group.getKey())).compare(new OneToOneStrategy(ruleGroup)));
        }
        return results;
    }

    private static Map<Object, List<Map<String, Object>>> groups(String entity, Set<String> fields, List<Object> ids, String groupField) {
        Map<Object, List<Map<String, Object>>> groups = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, String.join(",", fields), new QFilter[]{new QFilter("id", "in", ids)})) {
            Map<String, Object> values = new HashMap<>();
            for (String f : fields) {
                values.put(f, row.get(f));
            }
            groups.computeIfAbsent(String.valueOf(row.get(groupField)), k -> new ArrayList<>()).add(values);
        }
        return groups;
    }

    /** Accepts a pairing only where one source and one target have each other as sole candidate. */
    private static class OneToOneStrategy extends AbstractMultiRuleCompareStrategy {
        OneToOneStrategy(CompareRuleGroup group) {
            super(java.util.Collections.singletonList(group), false);
        }

        @Override
        protected List<CompareResult> handleResult(List<CompareResult> resultList, List<CompareData> srcDataList,
                                                   List<CompareData> tarDataList, CompareRuleGroup compareRuleGrp) {
            Map<Object, Integer> tarCount = new HashMap<>();
            for (CompareResult r : resultList) {
                for (Object tarId : r.getTarIdSet()) {
                    tarCount.merge(tarId, r.getSrcIdSet().size(), Integer::sum);
                }
            }
            List<CompareResult> accepted = new ArrayList<>();
            Set<Object> src = new HashSet<>();
            Set<Object> tar = new HashSet<>();
            for (CompareResult r : resultList) {
                if (r.getSrcIdSet().size() == 1 && r.getTarIdSet().size() == 1 && tarCount.get(r.getTarIdSet().iterator().next()) == 1) {
                    accepted.add(r);
                    src.addAll(r.getSrcIdSet());
                    tar.addAll(r.getTarIdSet());
                }
            }
            removeFromDataList(srcDataList, src);
            removeFromDataList(tarDataList, tar);
            return accepted;
        }
    }
}
