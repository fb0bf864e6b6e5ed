/*
 * Narrows the candidate matches from the multi-rule compare strategy to concrete source–target
 * pairs and leaves the rest for manual handling. handleResult starts from the parent's successes.
 * For one-to-many and many-to-one groups it first re-checks amounts per anchor id with
 * AmountEqualsComparator. It then resolves the remaining candidates along one of two paths, chosen
 * by the group's multi-result flag. Ties between candidates are broken by BizDateComparator, and
 * every paired id is passed to removeFromDataList, so the source and target data lists are changed
 * as a side effect.
 */
package kd.tmc.bei.business.compare;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.extension.ConcurrentHashSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.compare.CompareUnit;
import kd.tmc.fbp.common.compare.comparator.AmountEqualsComparator;
import kd.tmc.fbp.common.compare.data.CompareData;
import kd.tmc.fbp.common.compare.data.CompareDataGetter;
import kd.tmc.fbp.common.compare.data.ComparePropValue;
import kd.tmc.fbp.common.compare.data.CompareRule;
import kd.tmc.fbp.common.compare.data.CompareRuleGroup;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.compare.strategy.AbstractMultiRuleCompareStrategy;
import kd.tmc.fbp.common.enums.MatchRelEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 智能核对比较策略
 */
public class SmartRecCompareStrategy extends AbstractMultiRuleCompareStrategy {

    private static final Log logger = LogFactory.getLog(SmartRecCompareStrategy.class);

    public SmartRecCompareStrategy(List<CompareRuleGroup> ruleList) {
        super(ruleList, true);
    }

    /**
     * Returns the parent's success list with the pairs resolved here appended. resultList may be
     * reassigned along the way, and srcDataList and tarDataList are passed to removeFromDataList
     * at the end.
     */
    @Override
    protected List<CompareResult> handleResult(List<CompareResult> resultList,
                                               List<CompareData> srcDataList,
                                               List<CompareData> tarDataList,
                                               CompareRuleGroup compareRuleGrp) {
        //重新梳理匹配结果，提取出一对一的数据，剩余的数据提供给人工处理
        logger.info("SmartRecCompareStrategy.handleResult strat, resultList: {}", resultList);
        // The parent's successes are the base of the returned list; every later stage only appends
        // to it.
        List<CompareResult> successList = super.handleResult(resultList, srcDataList, tarDataList, compareRuleGrp);
        // Drives every branch below: ONE_TO_ONE skips the amount re-check, while ONE_TO_MANY and
        // MANY_TO_ONE choose which side anchors the comparison and which tie-break stages run.
        MatchRelEnum matchRelEnum = MatchRelEnum.getByValue(compareRuleGrp.getMatchRel());
        //非一对一要判断是否满足配置
        if (MatchRelEnum.ONE_TO_ONE != matchRelEnum) {
            String matchRel = compareRuleGrp.getMatchRel();
            // Inverted indexes of the candidates: each source id maps to the union of target ids
            // it appeared with, and each target id to the union of source ids. For example,
            // results {s1}->{t1,t2} and {s1}->{t3} give s1 -> {t1,t2,t3}.
            Map<Object, Set<Object>> srcResultMap = new HashMap<>();
            Map<Object, Set<Object>> tarResultMap = new HashMap<>();
            for (CompareResult result : resultList) {
                Set<Object> srcIdSet = result.getSrcIdSet();
                Set<Object> tarIdSet = result.getTarIdSet();
                for (Object srcId : srcIdSet) {
                    // computeIfAbsent creates the set on first sight, so an id appearing in
                    // several results has its partners merged rather than overwritten.
                    Set<Object> comparedIdSet = srcResultMap.computeIfAbsent(srcId, o -> new HashSet<>());
                    comparedIdSet.addAll(tarIdSet);
                }
                for (Object tarId : tarIdSet) {
                    Set<Object> comparedIdSet = tarResultMap.computeIfAbsent(tarId, o -> new HashSet<>());
                    comparedIdSet.addAll(srcIdSet);
                }
            }
            // 判断一对多的核对中，金额匹配是否满足指标条件
            List<CompareResult> notOneToOneResult = new ArrayList<>(10);
            // One-to-many anchors on each source id: its single amount is compared against the
            // amounts of its candidate targets.
            if (MatchRelEnum.ONE_TO_MANY == matchRelEnum) {
                for (Map.Entry<Object, Set<Object>> entry : srcResultMap.entrySet()) {
                    Object srcId = entry.getKey();
                    // Target ids taken by earlier anchors are gathered again for each source id
                    // and filtered out of the unit below, so a target accepted once cannot join a
                    // second result.
                    Set<Object> tarIds = entry.getValue();
                    //记录已经匹配的值
                    //提供给其他匹配项使用
                    Set<Object> matchedTarIds = notOneToOneResult.stream()
                            .map(CompareResult::getTarIdSet)
                            .flatMap(Collection::stream)
                            .collect(Collectors.toSet());
                    // Only rules flagged as amount matches take part, and only when the group has
                    // a non-empty match relation value.
                    for (CompareRule rule : compareRuleGrp.getCompareRuleList()) {
                        //有金额字段才能进行比较
                        if (!rule.isAmountMatch() || !EmptyUtil.isNoEmpty(matchRel)) {
                            continue;
                        }
                        //获取数据进行比较
                        CompareUnit unit = new CompareUnit();
                        // Picks the source column for the rule's source property and keeps only
                        // this source id's value; if no value is found, this loop leaves the
                        // unit's source list unset.
                        for (CompareData srcData : srcDataList) {
                            if (srcData.getPropName().equals(rule.getPropNameSrc())) {
                                Set<ComparePropValue> srcValues = srcData.getPropValues();
                                ComparePropValue srcValue = srcValues.stream()
                                        .filter(v -> v.getId().equals(srcId))
                                        .findFirst()
                                        .orElse(null);
                                if (srcValue != null) {
                                    Set<ComparePropValue> srcValueList = new HashSet<>();
                                    srcValueList.add(srcValue);
                                    unit.setSrcValList(srcValueList);
                                }
                            }
                        }
                        // Target values are limited to this source's candidate ids, minus those
                        // already taken.
                        for (CompareData tarData : tarDataList) {
                            if (tarData.getPropName().equals(rule.getPropNameTgt())) {
                                Set<ComparePropValue> tarValues = tarData.getPropValues();
                                unit.setTarValList(tarValues.stream()
                                        //不在已匹配的数据范围内
                                        .filter(v -> !matchedTarIds.contains(v.getId()))
                                        .filter(o -> tarIds.contains(o.getId()))
                                        .collect(Collectors.toSet()));
                            }
                        }
                        AmountEqualsComparator comparator = new AmountEqualsComparator();
                        // Without multi-result mode, an amount equal to more than one amount on
                        // the other side is ambiguous, so resultList is emptied and this rule is
                        // skipped.
                        if (!compareRuleGrp.isEnableMultiRes()
                                && checkMultiRes(unit.getSrcValList(), unit.getTarValList())) {
                            // 没有启用多个匹配，且同金额匹配结果多于1个，不满足一对多条件
                            resultList = new ArrayList<>();
                            //此项数据进入非一对一数据处理，不再继续往下比较
                            continue;
                        }
                        // notOneToOneCompare combines the unit's values according to matchRel. An
                        // empty answer also empties resultList.
                        List<CompareResult> result = comparator.notOneToOneCompare(unit.getSrcValList(),
                                unit.getTarValList(), matchRel);
                        if (result.isEmpty()) {
                            resultList = new ArrayList<>();
                            continue;
                        }
                        // Accepted results become the taken set for the next anchor id.
                        notOneToOneResult.addAll(result);
                    }
                }
            } else {
                // 判断多对一的核对的额度核对结果
                for (Map.Entry<Object, Set<Object>> entry : tarResultMap.entrySet()) {
                    // Many-to-one anchors on each target id: candidate source values not yet taken
                    // are compared against that one target's amount.
                    Object tarId = entry.getKey();
                    Set<Object> srcIds = entry.getValue();
                    //记录已经匹配的值
                    //提供给其他匹配项使用
                    Set<Object> matchedTarIds = notOneToOneResult.stream()
                            .map(CompareResult::getTarIdSet)
                            .flatMap(Collection::stream)
                            .collect(Collectors.toSet());
                    // Sources are tracked as well here, because several sources feed one target
                    // and each source may join only one accepted result.
                    Set<Object> matchedSrcIds = notOneToOneResult.stream()
                            .map(CompareResult::getSrcIdSet)
                            .flatMap(Collection::stream)
                            .collect(Collectors.toSet());
                    for (CompareRule rule : compareRuleGrp.getCompareRuleList()) {
                        //有金额字段才能进行比较
                        if (!rule.isAmountMatch() || !EmptyUtil.isNoEmpty(matchRel)) {
                            continue;
                        }
                        //获取数据进行比较
                        CompareUnit unit = new CompareUnit();
                        for (CompareData srcData : srcDataList) {
                            if (srcData.getPropName().equals(rule.getPropNameSrc())) {
                                Set<ComparePropValue> srcValues = srcData.getPropValues();
                                unit.setSrcValList(srcValues.stream()
                                        //不在已匹配的数据范围内
                                        .filter(v -> !matchedSrcIds.contains(v.getId()))
                                        .filter(o -> srcIds.contains(o.getId()))
                                        .collect(Collectors.toSet()));
                            }
                        }
                        for (CompareData tarData : tarDataList) {
                            if (tarData.getPropName().equals(rule.getPropNameTgt())) {
                                Set<ComparePropValue> tarValues = tarData.getPropValues();
                                unit.setTarValList(tarValues.stream()
                                        //不在已匹配的数据范围内
                                        .filter(v -> !matchedTarIds.contains(v.getId()))
                                        .filter(o -> tarId.equals(o.getId()))
                                        .collect(Collectors.toSet()));
                            }
                        }
                        AmountEqualsComparator comparator = new AmountEqualsComparator();
                        if (!compareRuleGrp.isEnableMultiRes()
                                && checkMultiRes(unit.getSrcValList(), unit.getTarValList())) {
                            // 没有启用多个匹配，且同金额匹配结果多于1个，不满足多对一条件
                            resultList = new ArrayList<>();
                            //此项数据进入非一对一数据处理，不再继续往下比较
                            continue;
                        }
                        List<CompareResult> result = comparator.notOneToOneCompare(unit.getSrcValList(),
                                unit.getTarValList(), matchRel);
                        if (result.isEmpty()) {
                            resultList = new ArrayList<>();
                            continue;
                        }
                        notOneToOneResult.addAll(result);
                    }
                }
            }
            // If at least one amount check succeeded, the accepted results replace the candidates
            // entirely. Otherwise resultList stays as the loops left it: empty after any ambiguity
            // or failed comparison, and unchanged if no rule qualified.
            if (notOneToOneResult.size() > 0) {
                resultList = notOneToOneResult;
            }
        }

        //一对一区分自动、人工，多条数据情况优先自动匹配一对一，按业务日期最近、录入时间最近匹配
        //一对多数据优先一对一自动匹配，如果是多对多，则满足一对一自动，其余人工处理
        //一对多多对一情况默认最近匹配，避免阻塞
        BizDateComparator srcComparator = new BizDateComparator(new CompareDataGetter(srcDataList));
        BizDateComparator tarComparator = new BizDateComparator(new CompareDataGetter(tarDataList));

        // Multi-result mode: results marked as multi are paired by position first, and the
        // remaining candidates are then resolved in stages through the inverted indexes.
        if (compareRuleGrp.isEnableMultiRes()) {
            // set collects matched source ids and set1 matched target ids; both feed
            // removeFromDataList at the end.
            ConcurrentHashSet set = new ConcurrentHashSet();
            ConcurrentHashSet set1 = new ConcurrentHashSet();
            List<CompareResult> multiRes = resultList.stream().filter(CompareResult::isMultiRes)
                    .collect(Collectors.toList());
            List<CompareResult> multiToMultiRes = new ArrayList<>();
            for (CompareResult res : multiRes) {
                List<Object> srcIdList = new LinkedList<>(res.getSrcIdSet());
                List<Object> tarIdList = new LinkedList<>(res.getTarIdSet());
                //多对多情况按照时间匹配一对
                srcIdList.sort(srcComparator);
                tarIdList.sort(tarComparator);

                Iterator<Object> srcIterator = srcIdList.iterator();
                Iterator<Object> tarIterator = tarIdList.iterator();
                // The sorted ids are zipped pairwise until the shorter side runs out. For example,
                // sources [s1,s2,s3] and targets [t1,t2] give s1-t1 and s2-t2, and this step
                // leaves s3 unpaired.
                while (srcIterator.hasNext() && tarIterator.hasNext()) {
                    CompareResult result = new CompareResult(new HashSet<>(), new HashSet<>());
                    result.getSrcIdSet().add(srcIterator.next());
                    result.getTarIdSet().add(tarIterator.next());
                    multiToMultiRes.add(result);
                }

            }

            // 将自动匹配的多对多加入到最终成功结果
            successList.addAll(multiToMultiRes);
            // The multi results are dropped so that the indexes rebuilt below cover only the
            // remaining candidates.
            resultList.removeAll(multiRes);

            // 已匹配的ID
            for (CompareResult result : multiToMultiRes) {
                set.addAll(result.getSrcIdSet());
                set1.addAll(result.getTarIdSet());
            }


            // removeSuccessData changes these indexes after each stage, so each later stage sees
            // only ids that are still unmatched.
            Map<Object, Set<Object>> srcResultMap = new HashMap<>();
            Map<Object, Set<Object>> tarResultMap = new HashMap<>();
            for (CompareResult result : resultList) {
                Set<Object> srcIdSet = result.getSrcIdSet();
                Set<Object> tarIdSet = result.getTarIdSet();
                for (Object srcId : srcIdSet) {
                    Set<Object> comparedIdSet = srcResultMap.computeIfAbsent(srcId, o -> new HashSet<>());
                    comparedIdSet.addAll(tarIdSet);
                }
                for (Object tarId : tarIdSet) {
                    Set<Object> comparedIdSet = tarResultMap.computeIfAbsent(tarId, o -> new HashSet<>());
                    comparedIdSet.addAll(srcIdSet);
                }
            }

            //仅一对一
            List<CompareResult> oneToOneResult = new ArrayList<>();
            if (MatchRelEnum.ONE_TO_ONE == matchRelEnum) {
                for (Map.Entry<Object, Set<Object>> entry : tarResultMap.entrySet()) {
                    Object tarId = entry.getKey();
                    // A mutual single: the target has exactly one candidate source, and that
                    // source has only this target.
                    if (entry.getValue().size() == 1) {
                        Object srcId = entry.getValue().iterator().next();
                        Set<Object> tarIdSet = srcResultMap.get(srcId);
                        if (tarIdSet.size() == 1 && tarIdSet.iterator().next().equals(tarId)) {
                            CompareResult result = new CompareResult(new HashSet<>(), new HashSet<>());
                            result.getSrcIdSet().add(srcId);
                            result.getTarIdSet().add(tarId);
                            oneToOneResult.add(result);
                        }
                    }
                }
            }
            successList.addAll(oneToOneResult);
            // Matched ids leave both indexes before the next stage, so a source paired here cannot
            // be picked again for another target.
            removeSuccessData(oneToOneResult, srcResultMap, tarResultMap, set, set1);
            // Runs for ONE_TO_ONE and ONE_TO_MANY. A target with several candidate sources gets
            // the earliest-sorted of those sources whose only candidate is this target.
            if (MatchRelEnum.MANY_TO_ONE != matchRelEnum) {
                //一对多情况，满足指标要求直接匹配最短时间
                List<CompareResult> multiToOneResultList = new ArrayList<>();
                for (Map.Entry<Object, Set<Object>> entry : tarResultMap.entrySet()) {
                    Object tarId = entry.getKey();
                    Set<Object> srcIdSet = entry.getValue();
                    if (srcIdSet.size() > 1) {
                        List<Object> srcIdList = new LinkedList<>();
                        for (Object srcId : srcIdSet) {
                            Set<Object> tarIdSet = srcResultMap.get(srcId);
                            // Sources also linked to other targets are passed over. For example,
                            // with t1 -> {s1,s2}, s1 -> {t1} and s2 -> {t1,t2}, only s1 qualifies,
                            // so it is paired with t1.
                            if (tarIdSet.size() == 1 && tarIdSet.iterator().next().equals(tarId)) {
                                srcIdList.add(srcId);
                            }
                        }

                        if (srcIdList.size() > 0) {
                            srcIdList.sort(srcComparator);
                            Object firstSrcId = srcIdList.get(0);
                            CompareResult result = new CompareResult(new HashSet<>(), new HashSet<>());
                            result.getTarIdSet().add(tarId);
                            result.getSrcIdSet().add(firstSrcId);
                            multiToOneResultList.add(result);
                        }

                    }
                }

                successList.addAll(multiToOneResultList);
                removeSuccessData(multiToOneResultList, srcResultMap, tarResultMap, set, set1);
            }

            // Mirror stage, ONE_TO_ONE only: a source with several candidate targets takes the
            // earliest-sorted target whose only candidate is this source.
            if (MatchRelEnum.ONE_TO_ONE == matchRelEnum) {
                List<CompareResult> oneToMultiResultList = new ArrayList<>();
                for (Map.Entry<Object, Set<Object>> entry : srcResultMap.entrySet()) {
                    Object srcId = entry.getKey();
                    Set<Object> tarIdSet = entry.getValue();
                    if (tarIdSet.size() > 1) {
                        List<Object> tarIdList = new LinkedList<>();
                        for (Object tarId : tarIdSet) {
                            Set<Object> srcIdSet = tarResultMap.get(tarId);
                            if (srcIdSet.size() == 1 && srcIdSet.iterator().next().equals(srcId)) {
                                tarIdList.add(tarId);
                            }
                        }

                        if (tarIdList.size() > 0) {
                            tarIdList.sort(tarComparator);
                            Object firstTarId = tarIdList.get(0);
                            CompareResult result = new CompareResult(new HashSet<>(), new HashSet<>());
                            result.getSrcIdSet().add(srcId);
                            result.getTarIdSet().add(firstTarId);
                            oneToMultiResultList.add(result);
                        }

                    }
                }

                successList.addAll(oneToMultiResultList);
                removeSuccessData(oneToMultiResultList, srcResultMap, tarResultMap, set, set1);
            } else {
                //一对多情况，满足指标要求全部结果作为一对一直接匹配
                for (CompareResult result : resultList) {
                    set.addAll(result.getSrcIdSet());
                    set1.addAll(result.getTarIdSet());

                    // The target id set is passed as the first argument and the source id set as
                    // the second, the same argument order used for the single pairs in the other
                    // branch.
                    successList.add(new CompareResult(result.getTarIdSet(), result.getSrcIdSet()));
                }
            }
            // By this point every id paired in any stage is in set or set1, and each set goes to
            // removeFromDataList with its own data list.
            removeFromDataList(srcDataList, set);
            removeFromDataList(tarDataList, set1);
        } else {
            // Without multi-result mode, this counts how many target slots each source id fills
            // across all candidates. A source in one result with two targets counts 2, the same as
            // a source in two single-target results.
            Map<Object, Integer> srcIdPresentCntMap = new HashMap<>();
            for (CompareResult result : resultList) {
                Set<Object> srcIdSet = result.getSrcIdSet();
                for (Object srcId : srcIdSet) {
                    Integer pCnt = srcIdPresentCntMap.computeIfAbsent(srcId, t -> 0);
                    int tarSize = result.getTarIdSet().size();
                    srcIdPresentCntMap.put(srcId, pCnt + tarSize);
                }
            }
            //处理非一对多多个匹配项的情况
            //这些项应该进入人工处理，因此此处进行移除
            if (MatchRelEnum.ONE_TO_MANY != matchRelEnum) {
                // For ONE_TO_ONE and MANY_TO_ONE, a source with more than one candidate target is
                // stripped from every result. For example, {s1}->{t1} and {s1}->{t2} both lose s1
                // and end up with empty source sets, which later loops skip.
                Set<Object> multiSrcIdSet = srcIdPresentCntMap.entrySet().stream()
                        .filter(o -> o.getValue() > 1)
                        .map(Map.Entry::getKey)
                        .collect(Collectors.toSet());
                for (CompareResult compareResult : resultList) {
                    compareResult.getSrcIdSet().removeAll(multiSrcIdSet);
                }
            }
            // 统计每个目标ID的匹配次数
            ConcurrentHashSet set = new ConcurrentHashSet();
            ConcurrentHashSet set1 = new ConcurrentHashSet();
            // For each target, sums the sizes of the source sets after that stripping. A value of
            // 1 means the target appears with exactly one source in exactly one result.
            Map<Object, Integer> tarIdPresentCntMap = new HashMap<>();
            for (CompareResult result : resultList) {
                Set<Object> tarIdSet = result.getTarIdSet();
                for (Object tarId : tarIdSet) {
                    Integer pCnt = tarIdPresentCntMap.computeIfAbsent(tarId, t -> 0);
                    int srcSize = result.getSrcIdSet().size();
                    tarIdPresentCntMap.put(tarId, pCnt + srcSize);
                }
            }

            //单条数据，满足一对一自动匹配，包含多条数据单独
            Set<Object> singleMatchTarIdSet = tarIdPresentCntMap.entrySet().stream()
                    .filter(o -> o.getValue() == 1)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toSet());
            List<CompareResult> waitRemoveResultList = new ArrayList<>();
            for (CompareResult result : resultList) {
                //本批次结果已经处理
                if (result.getSrcIdSet().size() == 0) {
                    continue;
                }
                // A result is accepted whole if any of its targets is singly matched, even when
                // its other targets are shared with other results.
                Set<Object> intersection = Sets.intersection(singleMatchTarIdSet, result.getTarIdSet());
                if (intersection.size() > 0) {
                    successList.add(result);
                    set.addAll(result.getSrcIdSet());
                    set1.addAll(result.getTarIdSet());

                    //待移除项
                    waitRemoveResultList.add(result);
                }
            }
            //为防止重叠问题，将处理完成的项移除
            resultList.removeAll(waitRemoveResultList);
            // Runs for ONE_TO_ONE and ONE_TO_MANY. The counts were taken before accepted results
            // were removed, so a target counted as multiple may already sit in an accepted result.
            if (MatchRelEnum.MANY_TO_ONE != matchRelEnum) {
                //多条数据，按规则匹配最近时间
                Set<Object> multiMatchTarIdSet = tarIdPresentCntMap.entrySet().stream()
                        .filter(o -> o.getValue() > 1)
                        .map(Map.Entry::getKey)
                        .collect(Collectors.toSet());
                //每个重复的目标对象，按照业务日期、录入日期选择一条
                Set<Object> matchedTarIdSet = new HashSet<>();
                for (CompareResult result : resultList) {
                    Set<Object> tarIdSet = result.getTarIdSet();
                    if (result.getSrcIdSet().size() == 0) {
                        continue;
                    }
                    for (Object tarId : tarIdSet) {
                        // matchedTarIdSet.add returns false for a target already handled. Each
                        // shared target is therefore decided by the first remaining result that
                        // contains it, taking the earliest-sorted source from that result only.
                        if (multiMatchTarIdSet.contains(tarId) && matchedTarIdSet.add(tarId)) {
                            List<Object> srcIdList = new LinkedList<>(result.getSrcIdSet());
                            //选择最合适的一项
                            srcIdList.sort(srcComparator);
                            Object firstSrcId = srcIdList.get(0);
                            set.add(firstSrcId);
                            set1.add(tarId);

                            successList.add(new CompareResult(Collections.singleton(tarId),
                                    Collections.singleton(firstSrcId)));
                        }
                    }
                }
            } else {
                //多对一情况，全部结果直接匹配
                for (CompareResult result : resultList) {
                    // For MANY_TO_ONE, every remaining result that still has sources is accepted
                    // whole.
                    if (result.getSrcIdSet().size() == 0) {
                        continue;
                    }
                    set.addAll(result.getSrcIdSet());
                    set1.addAll(result.getTarIdSet());
                    successList.add(new CompareResult(result.getTarIdSet(), result.getSrcIdSet()));
                }
            }
            // The ids gathered in this branch go to removeFromDataList in the same way as in the
            // multi-result path.
            removeFromDataList(srcDataList, set);
            removeFromDataList(tarDataList, set1);
        }

        // Only pairs accepted here or by the parent are returned; candidates that were not
        // accepted are not in the list.
        return successList;
    }

    /**
     * Detects ambiguity: returns true when any source amount numerically equals more than one
     * target amount, or any target amount equals more than one source amount. compareTo ignores
     * scale, so a source of 100 against targets 100, 100.00 and 50 returns true.
     */
    private boolean checkMultiRes(Set<ComparePropValue> srcValList, Set<ComparePropValue> tarValList) {
        for (ComparePropValue srcVal : srcValList) {
            BigDecimal value = getBigDecimalValue(srcVal.getData());
            if (tarValList.stream().filter(v -> value.compareTo(getBigDecimalValue(v.getData())) == 0)
                    .count() > 1) {
                return true;
            }
        }
        for (ComparePropValue tarVal : tarValList) {
            BigDecimal value = getBigDecimalValue(tarVal.getData());
            if (srcValList.stream().filter(v -> value.compareTo(getBigDecimalValue(v.getData())) == 0)
                    .count() > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing amount is treated as zero rather than skipped.
     */
    private BigDecimal getBigDecimalValue(Object val) {
        // Parses through toString, so a non-numeric value throws NumberFormatException.
        return null != val ? new BigDecimal(val.toString()) : BigDecimal.ZERO;
    }

    /**
     * For each accepted result, removes its ids as keys from both indexes and from every remaining
     * candidate set, then records them in the given id sets. Shrinking a candidate set can leave a
     * formerly shared id with a single partner, which later stages then treat as a single.
     */
    private void removeSuccessData(List<CompareResult> successList, Map<Object, Set<Object>> srcResultMap,
                                   Map<Object, Set<Object>> tarResultMap, Set<Object> waitRemoveSrcIdSet,
                                   Set<Object> waitRemoveTarIdSet) {
        for (CompareResult result : successList) {
            for (Object srcId : result.getSrcIdSet()) {
                srcResultMap.remove(srcId);
            }
            for (Object tarId : result.getTarIdSet()) {
                tarResultMap.remove(tarId);
            }
            for (Set<Object> tarIdSet : srcResultMap.values()) {
                tarIdSet.removeAll(result.getTarIdSet());
            }
            for (Set<Object> srcIdSet : tarResultMap.values()) {
                srcIdSet.removeAll(result.getSrcIdSet());
            }
            //待移除项
            waitRemoveSrcIdSet.addAll(result.getSrcIdSet());
            waitRemoveTarIdSet.addAll(result.getTarIdSet());
        }

    }

    /**
     * Orders ids by values read through the CompareDataGetter built from one data list, so each
     * instance should only sort ids from that list.
     */
    private static class BizDateComparator implements Comparator<Object> {

        private CompareDataGetter dataGetter;

        public BizDateComparator(CompareDataGetter dataGetter) {
            this.dataGetter = dataGetter;
        }


        @Override
        public int compare(Object o1, Object o2) {
            // The values under __bizdate and __createtime are cast to Date, so any other type
            // there throws ClassCastException.
            Date bizDate1 = (Date) dataGetter.getCompareValue("__bizdate", o1);
            Date bizDate2 = (Date) dataGetter.getCompareValue("__bizdate", o2);
            int bizDateCompareResult = compareDate(bizDate1, bizDate2);
            // Creation time only breaks ties in business date. When both are equal, the compare
            // returns 0 and the sort keeps the order the ids had in the copied set.
            if (bizDateCompareResult == 0) {
                Date createTime1 = (Date) dataGetter.getCompareValue("__createtime", o1);
                Date createTime2 = (Date) dataGetter.getCompareValue("__createtime", o2);
                return compareDate(createTime1, createTime2);
            }
            return bizDateCompareResult;

        }

        /**
         * Null sorts before any date and two nulls compare equal, so records without a date come
         * first and win every tie-break.
         */
        private int compareDate(Date date1, Date date2) {
            if (date1 == null && date2 == null) {
                return 0;
            }
            if (date1 == null) {
                return -1;
            }
            if (date2 == null) {
                return 1;
            }
            return date1.compareTo(date2);
        }
    }
}
