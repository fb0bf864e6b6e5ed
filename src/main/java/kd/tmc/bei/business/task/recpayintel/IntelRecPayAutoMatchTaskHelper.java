/*
 * Matches receipt or payment transaction details against one kind of business bill and passes each
 * pairing whose amounts agree to the auto-match service. autoMatch uses the type string to pick
 * the bill entity and MatchBizTypeEnum, then runs AutoMatchTaskHelper.autoMatch. It next loads the
 * cas_smartmatch rules named in the results to read each rule entry's relation and by-entry flag,
 * the entry's name and the rule's auto-confirm flag. Matched ids are gathered into AutoMatchData
 * records, details and bills are loaded in bulk, and each record is checked by its relation, with
 * getBizAmount giving the bill side. direction decides which detail entity is loaded and whether
 * credit or debit amount is compared, while the type string selects the bill amount field.
 */
package kd.tmc.bei.business.task.recpayintel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchTaskHelper;
import kd.tmc.bei.business.service.factory.AutoMatchServiceFactory;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.enums.MatchBizTypeEnum;
import kd.tmc.fbp.common.enums.MatchRelEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds no instance state: all methods are static and the logger is its only field.
 */
public class IntelRecPayAutoMatchTaskHelper {

    private static final Log logger = LogFactory.getLog(IntelRecPayAutoMatchTaskHelper.class);

    /**
     * 自动关联到单据
     *
     * @param intelRecPayDOs 收付款交易明细
     * @param type           收款：rec；付款：pay；代发：agentpay；上划：transup；下拨：transdown；交易处理:transhandle
     */
    public static void autoMatch(DynamicObject[] intelRecPayDOs, String type) {
        // Passes an empty direction and opNumber, so sourceEntityKey resolves to bei_intelpay and
        // detail amounts are read from debitamount, as for payments.
        autoMatch(intelRecPayDOs, type, "", "");
    }

    /**
     * @param intelRecPayDOs 收付款交易明细
     * @param type           收款：rec；付款：pay；代发：agentpay；上划：transup；下拨：transdown；交易处理: transhandle；外币兑换：exchange
     * @param direction      rec 收款方向，其余按付款方向处理
     * @param opNumber       传给自动匹配参数的操作编号
     */
    public static void autoMatch(DynamicObject[] intelRecPayDOs, String type, String direction, String opNumber) {
        // Stays null when type matches none of the branches below, in which case the method ends
        // without loading or matching anything.
        List<Pair<Object, List<CompareResult>>> pairList = null;
        // Field on each cas_smartmatch rule whose true value puts that rule's matched bills into
        // the auto-confirm set passed to the service.
        String autoRecPayFlag = "autoconfirm";
        // Default bill entity, kept by the pay branch; every other branch overwrites it before
        // matching runs.
        String billFlag = "cas_paybill";
        // Only the exact value rec selects the receipt detail entity; any other direction,
        // including the empty one, reads payment details.
        String sourceEntityKey = "rec".equals(direction) ? "bei_intelrec" : "bei_intelpay";
        // Set only in the foreign exchange branch, to buy for receipts and sell otherwise, and
        // then copied into every AutoMatchInfoParam.
        String traceType = ""; //外币兑换单标记方向
        try {
            if ("rec".equals(type)) {
                // 收款单
                billFlag = "cas_recbill";
                logger.info("=================匹配,收款开始执行匹配算法");
                pairList = AutoMatchTaskHelper.autoMatch(Arrays.stream(intelRecPayDOs).collect(Collectors.toList()), MatchBizTypeEnum.REC, direction);
            } else if ("pay".equals(type)) {
                // 付款单
                logger.info("=================匹配,付款开始执行匹配算法");
                pairList = AutoMatchTaskHelper.autoMatch(Arrays.stream(intelRecPayDOs).collect(Collectors.toList()), MatchBizTypeEnum.PAY, direction);
            } else if (MatchBizTypeEnum.AGENTPAY.getValue().equals(type)) {
                // 代发单
                billFlag = "cas_agentpaybill";
                logger.info("=================匹配,代发单开始执行匹配算法");
                pairList = AutoMatchTaskHelper.autoMatch(Arrays.stream(intelRecPayDOs).collect(Collectors.toList()), MatchBizTypeEnum.AGENTPAY, direction);
            } else if (MatchBizTypeEnum.TRANSUP.getValue().equals(type)) {
                // 上划单
                billFlag = "fca_transupbill";
                logger.info("=================匹配,上划单开始执行匹配算法");
                pairList = AutoMatchTaskHelper.autoMatch(Arrays.stream(intelRecPayDOs).collect(Collectors.toList()), MatchBizTypeEnum.TRANSUP, direction);
            } else if (MatchBizTypeEnum.TRANSDOWN.getValue().equals(type)) {
                // 下拨单
                billFlag = "fca_transdownbill";
                logger.info("=================匹配,下拨单开始执行匹配算法");
                pairList = AutoMatchTaskHelper.autoMatch(Arrays.stream(intelRecPayDOs).collect(Collectors.toList()), MatchBizTypeEnum.TRANSDOWN, direction);
            } else if (MatchBizTypeEnum.TRANSHANDLE.getValue().equals(type)) {
                // 付款交易处理单
                billFlag = "ifm_transhandlebill";
                logger.info("=================匹配,付款交易处理单开始执行匹配算法");
                pairList = AutoMatchTaskHelper.autoMatch(Arrays.stream(intelRecPayDOs).collect(Collectors.toList()), MatchBizTypeEnum.TRANSHANDLE, direction);
            } else if (MatchBizTypeEnum.EXCHANGE.getValue().equals(type)) {
                // 外币兑换
                billFlag = "cas_exchangebill";
                traceType = "rec".equals(direction) ? "buy" : "sell";
                // Suffixing type gives exchange_buy or exchange_sell, which is how getBizAmount
                // chooses between buyamount and sellamount; the plain exchange value has no case
                // there and would yield zero.
                type = type + "_" + traceType;
                logger.info("=================匹配,外币兑换单开始执行匹配算法");
                pairList = AutoMatchTaskHelper.autoMatch(Arrays.stream(intelRecPayDOs).collect(Collectors.toList()), MatchBizTypeEnum.EXCHANGE, direction);
            }
            logger.info("=================匹配,执行匹配算法完成");
        } catch (Exception e) {
            // The exception is logged and rethrown unchanged, so a failing match run reaches the
            // caller and no result is processed.
            logger.info("=================匹配,执行匹配算法失败");
            throw e;
        }
        // Each pair holds a cas_smartmatch rule id on the left and the comparison results produced
        // under that rule on the right.
        if (pairList != null && pairList.size() > 0) {
            logger.info("=================匹配,结果的数据pairList数量:" + pairList.size());
            String pairListStr = ObjectUtils.isEmpty(pairList) ? "" : pairList.toString();
            logger.info("=================匹配,结果的数据pairList值:" + pairListStr);
            // Collected as a set so each rule is loaded only once even when several pairs name it.
            Set<Object> smartMatchIdSet = pairList.stream().map(Pair::getLeft).collect(Collectors.toSet());
            String smartMatchIds = ObjectUtils.isEmpty(smartMatchIdSet) ? "" : smartMatchIdSet.toString();
            logger.info("=================匹配,自动匹配规则的id值:" + smartMatchIds);
            // Full rules are loaded so each result's rule entry can be read from entryentity; both
            // maps below are keyed by rule primary key, the same value as each pair's left side.
            DynamicObject[] smartMatchDOArr = TmcDataServiceHelper.load(smartMatchIdSet.toArray(),
                    MetadataServiceHelper.getDataEntityType("cas_smartmatch"));
            Map<Object, Boolean> autoRecPayMap = Arrays.stream(smartMatchDOArr).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v.getBoolean(autoRecPayFlag)));
            Map<Object, DynamicObject> smartMatchMap = Arrays.stream(smartMatchDOArr).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
            Set<Object> detailIdSets = new HashSet<>(10); //交易明细ID
            Set<Object> autoRecPayBizBillIdSet = new HashSet<>(10); //规则开启自动确认的业务单据
            Set<Object> bizBillIdSet = new HashSet<>(10); //业务单据ID
            // Keyed by detail id; when one detail appears in results of several rule entries, the
            // entry processed last wins.
            Map<Object, Object> detailRuleEntryIdMap = new HashMap<>(16); //交易明细对应规则ID
            // Maps a bill entry id to its header id for by-entry matching; filled by the queries
            // in this loop and read later by every relation in the switch.
            Map<Object, Long> bizBIllEntryMap = new HashMap<>(16); // 单据分录所对应单据id
            // One record per CompareResult, processed only after all ids are known so details and
            // bills can each be loaded in one call.
            List<AutoMatchData> autoMatchDataList = new ArrayList<>(10);
            for (Pair<Object, List<CompareResult>> objectListPair : pairList) {
                List<CompareResult> rs = objectListPair.getRight();
                if (rs != null && rs.size() > 0) {
                    logger.info("=================匹配,匹配算法执行后的数据遍历处理开始：" + rs.size());
                    for (CompareResult cs : rs) {
                        Object left = objectListPair.getLeft();
                        Object entryRuleId = cs.getRuleId();
                        DynamicObject smartObj = smartMatchMap.get(left);
                        DynamicObjectCollection entryColl = smartObj.getDynamicObjectCollection("entryentity");
                        // The result's rule id must equal a Long entry id within this rule's
                        // entryentity; get() throws NoSuchElementException when no entry matches.
                        DynamicObject entryInfo = entryColl.stream().filter(item -> entryRuleId.equals(item.getLong("id"))).findFirst().get();
                        Set<Object> srcIdSet = cs.getSrcIdSet();
                        Set<Object> tarIdSet = cs.getTarIdSet();
                        String matchRel = entryInfo.getString("e_matchrel");
                        boolean matchByEntry = entryInfo.getBoolean("e_matchbyentry"); //是否按分录匹配
                        for (Object srcId : srcIdSet) {
                            detailRuleEntryIdMap.put(srcId, entryRuleId);
                        }
                        detailIdSets.addAll(srcIdSet);
                        // Auto-confirm is a rule-level flag; a missing or null value counts as
                        // false.
                        boolean autoRecPay = autoRecPayMap.get(left) != null && autoRecPayMap.get(left);
                        Set<Object> matchByEntryTarIdSet = new HashSet<>();
                        // For agent-pay bills matched by entry, target ids are entry ids, so the
                        // owning bills are queried to turn them into header ids for loading and
                        // auto-confirm.
                        if ("cas_agentpaybill".equals(billFlag) && matchByEntry) {
                            // 代发按分录匹配，按分录id查所属单据
                            Set<Object> billEntryIdSet = rs.stream().map(CompareResult::getTarIdSet).flatMap(Collection::stream).collect(Collectors.toSet());
                            DynamicObjectCollection billEntryColl = QueryServiceHelper.query("cas_agentpaybill", "id,entry.id", new QFilter[]{new QFilter("entry.id", "in", cs.getTarIdSet())});
                            bizBIllEntryMap.putAll(billEntryColl.stream().collect(Collectors.toMap(item -> item.getLong("entry.id"), item -> item.getLong("id"))));
                            matchByEntryTarIdSet = billEntryColl.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
                            if (autoRecPay) {
                                autoRecPayBizBillIdSet.addAll(matchByEntryTarIdSet);
                            }
                        } else if (("fca_transupbill".equals(billFlag) || "fca_transdownbill".equals(billFlag)) && matchByEntry) {
                            // 上划或下拨按分录匹配，按分录id查所属单据
                            DynamicObjectCollection billEntryColl = QueryServiceHelper.query(billFlag, "id,entrys.id", new QFilter[]{new QFilter("entrys.id", "in", cs.getTarIdSet())});
                            bizBIllEntryMap.putAll(billEntryColl.stream().collect(Collectors.toMap(item -> item.getLong("entrys.id"), item -> item.getLong("id"))));
                            matchByEntryTarIdSet = billEntryColl.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
                            if (autoRecPay) {
                                autoRecPayBizBillIdSet.addAll(matchByEntryTarIdSet);
                            }
                        } else {
                            // Here target ids are already bill header ids and go into the
                            // auto-confirm set as they are.
                            if (autoRecPay) {
                                autoRecPayBizBillIdSet.addAll(cs.getTarIdSet());
                            }
                        }
                        // Bills are loaded by header id, so by-entry results contribute the
                        // resolved header ids, while tarIdSet itself, possibly entry ids, is kept
                        // in AutoMatchData for the switch below.
                        bizBillIdSet.addAll(matchByEntry ? matchByEntryTarIdSet : tarIdSet);
                        AutoMatchData autoMatchData = new AutoMatchData(matchRel, srcIdSet, tarIdSet);
                        autoMatchDataList.add(autoMatchData);
                    }
                    logger.info("=================匹配,匹配算法执行后的数据遍历处理结束");
                }
            }
            logger.info("============匹配,匹配后的src数量:" + detailIdSets.size() + ";匹配后的tar数量:" + bizBillIdSet.size());
            // Returns before any further query when either side is empty, so the auto-match
            // service is not called at all.
            if (detailIdSets.size() <= 0 || bizBillIdSet.size() <= 0) {
                return;
            }
            QFilter idFilter = new QFilter("id", "in", smartMatchIdSet);
            QFilter entryIdFilter = new QFilter("entryentity.id", "in", detailRuleEntryIdMap.values());
            // Reads names and by-entry flags for just the rule entries that produced results,
            // limited to the matched rules; the loop below attaches them to each detail id, the
            // names going to the service and the flags steering the switch.
            DynamicObjectCollection entryRuleNameCols = QueryServiceHelper.query("cas_smartmatch", "id,entryentity.id,entryentity.e_rulesname,entryentity.e_matchbyentry", new QFilter[]{idFilter, entryIdFilter});
            Map<Long, String> ruleEntryIdRuleNameMap = entryRuleNameCols.stream().collect(Collectors.toMap(o2 -> o2.getLong("entryentity.id"), o2 -> o2.getString("entryentity.e_rulesname")));
            Map<Long, Boolean> ruleEntryIdByEntryMap = entryRuleNameCols.stream().collect(Collectors.toMap(o2 -> o2.getLong("entryentity.id"), o2 -> o2.getBoolean("entryentity.e_matchbyentry")));
            Map<Object, String> detailRuleNameMap = new HashMap<>(16);
            Map<Object, Boolean> detailRuleByEntryMap = new HashMap<>(16);
            for (Map.Entry<Object, Object> detailRuleEntryId : detailRuleEntryIdMap.entrySet()) {
                detailRuleNameMap.put(detailRuleEntryId.getKey(), ruleEntryIdRuleNameMap.get(detailRuleEntryId.getValue()));
                detailRuleByEntryMap.put(detailRuleEntryId.getKey(), ruleEntryIdByEntryMap.get(detailRuleEntryId.getValue()));
            }
            // Details come from the entity chosen by direction and bills from billFlag; both maps
            // below are keyed by primary key, matching the ids collected above.
            DynamicObject[] detailArr = TmcDataServiceHelper.load(detailIdSets.toArray(),
                    MetadataServiceHelper.getDataEntityType(sourceEntityKey));
            DynamicObject[] bizBillArr = TmcDataServiceHelper.load(bizBillIdSet.toArray(),
                    MetadataServiceHelper.getDataEntityType(billFlag));
            Map<Object, DynamicObject> detailMap = Arrays.stream(detailArr)
                    .collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));
            Map<Object, DynamicObject> bizBillMap = Arrays.stream(bizBillArr)
                    .collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));
            logger.info("=====遍历交易明细更新对应字段值开始：" + detailArr.length);
            List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(detailArr.length);
            // Parameters accumulate in tAutoMatchInfoList across all records, and the mismatch
            // filters in the one-to-many and many-to-one cases run on the whole list, so they also
            // drop parameters added by earlier records for the same bill or bill entry ids.
            for (AutoMatchData autoMatchData : autoMatchDataList) {
                // Reset per record; stays null unless a by-entry target is resolved, and is then
                // passed both to getBizAmount and to the service parameter.
                Long bizBillEntryId = null;
                MatchRelEnum matchRelEnum = MatchRelEnum.getByValue(autoMatchData.matchRel);
                BigDecimal billAmt = BigDecimal.ZERO;
                BigDecimal detailAmt = BigDecimal.ZERO;
                Boolean matchByEntry = false;
                // Only the three relations below add parameters; any other MatchRelEnum value adds
                // nothing for the record.
                switch (matchRelEnum) {
                    case ONE_TO_ONE:
                        // One-to-one: both sets hold one id, and the pair is kept only when the
                        // amounts are equal by compareTo, so 100.00 against 100 still counts as
                        // equal.
                        Object detailId = autoMatchData.getSrcIdSet().iterator().next();
                        DynamicObject detail = detailMap.get(detailId);
                        Object bizBillId = autoMatchData.getTarIdSet().iterator().next();
                        DynamicObject bizBill = bizBillMap.get(bizBillId);
                        // For agent-pay, transfer-up and transfer-down bills matched by entry, the
                        // target id is an entry id: it becomes bizBillEntryId and is mapped back
                        // to its header to find the loaded bill.
                        matchByEntry = detailRuleByEntryMap.get(detailId);
                        // 适用按分录匹配的单据：代发、上划、下拨
                        if (Arrays.asList("cas_agentpaybill", "fca_transupbill", "fca_transdownbill").contains(billFlag) && matchByEntry) {
                            // 按分录匹配
                            bizBillEntryId = Long.parseLong(String.valueOf(bizBillId));
                            bizBillId = bizBIllEntryMap.get(bizBillEntryId);
                            bizBill = bizBillMap.get(bizBillId);
                        }
                        BigDecimal amount;
                        // A receipt detail is compared on its credit amount, a detail in any other
                        // direction on its debit amount.
                        if ("rec".equals(direction)) {
                            amount = detail.getBigDecimal("creditamount");
                        } else {
                            amount = detail.getBigDecimal("debitamount");
                        }
                        detailAmt = amount;
                        // type may be the rewritten exchange_buy or exchange_sell here, which
                        // getBizAmount relies on.
                        billAmt = getBizAmount(bizBill, type, matchByEntry, bizBillEntryId);
                        if (detailAmt.compareTo(billAmt) == 0) {
                            tAutoMatchInfoList.add(new AutoMatchInfoParam(sourceEntityKey,
                                    detail.getString("billno"),
                                    detail.getLong("id"),
                                    billFlag,
                                    bizBill.getString("billno"),
                                    Long.parseLong(String.valueOf(bizBillId)),
                                    bizBillEntryId,
                                    detail.getLong("currency.id"),
                                    traceType,
                                    amount,
                                    detail.getString("bankcheckflag"),
                                    detail.getDate("bizdate"),
                                    opNumber,
                                    direction));
                        } else {
                            logger.info("1对1匹配，交易明细和业务单据的金额不一致，不做匹配，detailId：{}，bizBillId：{}",
                                    detailId, bizBillId);
                        }
                        break;
                    case ONE_TO_MANY:
                        // One-to-many: one detail against several bills. A detail of 300 with
                        // bills of 100 and 200 yields two parameters carrying 100 and 200; with
                        // bills of 100 and 150 the sum 250 differs and both are removed.
                        detailId = autoMatchData.getSrcIdSet().iterator().next();
                        detail = detailMap.get(detailId);
                        if ("rec".equals(direction)) {
                            detailAmt = detail.getBigDecimal("creditamount");
                        } else {
                            detailAmt = detail.getBigDecimal("debitamount");
                        }
                        // Each target gets its own parameter carrying that bill's or entry's
                        // amount, not the detail amount, while billAmt accumulates the total
                        // checked after the loop.
                        for (Object bizId : autoMatchData.getTarIdSet()) {
                            bizBillId = bizId;
                            bizBill = bizBillMap.get(bizId);
                            matchByEntry = detailRuleByEntryMap.get(detailId);
                            // 适用按分录匹配的单据：代发、上划、下拨
                            if (Arrays.asList("cas_agentpaybill", "fca_transupbill", "fca_transdownbill").contains(billFlag) && matchByEntry) {
                                // 按分录匹配
                                bizBillEntryId = Long.parseLong(String.valueOf(bizId));
                                bizBillId = bizBIllEntryMap.get(bizBillEntryId);
                                bizBill = bizBillMap.get(bizBillId);
                            }
                            BigDecimal amt = getBizAmount(bizBill, type, matchByEntry, bizBillEntryId);
                            billAmt = billAmt.add(amt);
                            tAutoMatchInfoList.add(new AutoMatchInfoParam(sourceEntityKey,
                                    detail.getString("billno"),
                                    detail.getLong("id"),
                                    billFlag,
                                    bizBill.getString("billno"),
                                    Long.parseLong(String.valueOf(bizBillId)),
                                    bizBillEntryId,
                                    detail.getLong("currency.id"),
                                    traceType,
                                    amt,
                                    detail.getString("bankcheckflag"),
                                    detail.getDate("bizdate"),
                                    opNumber,
                                    direction));
                        }
                        // matchByEntry here is the value from the last target, read from the same
                        // detail each time; by-entry parameters are removed by bill entry id, the
                        // rest by bill id.
                        if (detailAmt.compareTo(billAmt) != 0) {
                            logger.info("1对多匹配，交易明细和业务单据的金额不一致，不做匹配，detailId：{}，bizBillIds：{}",
                                    detailId, autoMatchData.getTarIdSet());
                            if (Arrays.asList("cas_agentpaybill", "fca_transupbill", "fca_transdownbill").contains(billFlag) && matchByEntry) {
                                // 按分录匹配
                                tAutoMatchInfoList = tAutoMatchInfoList.stream()
                                        .filter(v -> !autoMatchData.getTarIdSet().contains(v.getRecedBillEntryId())).collect(Collectors.toList());
                            } else {
                                tAutoMatchInfoList = tAutoMatchInfoList.stream()
                                        .filter(v -> !autoMatchData.getTarIdSet().contains(v.getRecedBillId())).collect(Collectors.toList());
                            }
                        }
                        break;
                    case MANY_TO_ONE:
                        // Many-to-one: several details against one bill. Details of 40 and 60
                        // against a bill of 100 sum to 100 and are all kept, each parameter
                        // carrying its own detail amount.
                        bizBillId = autoMatchData.getTarIdSet().iterator().next();
                        bizBill = bizBillMap.get(bizBillId);
                        for (Object detailBillId : autoMatchData.getSrcIdSet()) {
                            detail = detailMap.get(detailBillId);
                            // Looked up per detail, since each detail id maps to its own rule
                            // entry in detailRuleByEntryMap.
                            matchByEntry = detailRuleByEntryMap.get(detailBillId);
                            // 适用按分录匹配的单据：代发、上划、下拨
                            if (Arrays.asList("cas_agentpaybill", "fca_transupbill", "fca_transdownbill").contains(billFlag) && matchByEntry) {
                                // 按分录匹配
                                bizBillEntryId = Long.parseLong(String.valueOf(autoMatchData.getTarIdSet().iterator().next()));
                                bizBillId = bizBIllEntryMap.get(bizBillEntryId);
                                bizBill = bizBillMap.get(bizBillId);
                            }
                            // Recomputed for every detail but always for the same single target,
                            // so billAmt ends as that bill's amount.
                            billAmt = getBizAmount(bizBill, type, matchByEntry, bizBillEntryId);
                            BigDecimal amt;
                            if ("rec".equals(direction)) {
                                amt = detail.getBigDecimal("creditamount");
                            } else {
                                amt = detail.getBigDecimal("debitamount");
                            }
                            detailAmt = detailAmt.add(amt);
                            tAutoMatchInfoList.add(new AutoMatchInfoParam(sourceEntityKey,
                                    detail.getString("billno"),
                                    detail.getLong("id"),
                                    billFlag,
                                    bizBill.getString("billno"),
                                    Long.parseLong(String.valueOf(bizBillId)),
                                    bizBillEntryId,
                                    detail.getLong("currency.id"),
                                    traceType,
                                    amt,
                                    detail.getString("bankcheckflag"),
                                    detail.getDate("bizdate"),
                                    opNumber,
                                    direction));
                        }
                        if (detailAmt.compareTo(billAmt) != 0) {
                            logger.info("多对1匹配，交易明细和业务单据的金额不一致，不做匹配，detailIds：{}，bizBillId：{}",
                                    autoMatchData.getSrcIdSet(), bizBillId);
                            // Copied into an effectively final local so the lambda below can
                            // compare against the resolved header id.
                            Object finalBizBillId = bizBillId;
                            if (Arrays.asList("cas_agentpaybill", "fca_transupbill", "fca_transdownbill").contains(billFlag) && matchByEntry) {
                                // 按分录匹配
                                tAutoMatchInfoList = tAutoMatchInfoList.stream()
                                        .filter(v -> !autoMatchData.getTarIdSet().contains(v.getRecedBillEntryId())).collect(Collectors.toList());
                            } else {
                                tAutoMatchInfoList = tAutoMatchInfoList.stream()
                                        .filter(v -> !v.getRecedBillId().equals(finalBizBillId)).collect(Collectors.toList());
                            }
                        }
                        break;
                }
            }
            logger.info("遍历交易明细更新对应字段值结束");
            // Hands the surviving parameters, the detail-to-rule-name map and the auto-confirm
            // bill ids to the service with the automatic way from ReceredWayEnum; the list is
            // passed even when every pairing was rejected and it is empty.
            AutoMatchServiceFactory.getAutoMatchService().execute(tAutoMatchInfoList, ReceredWayEnum.AUTOMATCH.getValue(), detailRuleNameMap, true, autoRecPayBizBillIdSet);
        }
    }

    /**
     * Returns the amount a bill offers for matching, chosen by type; a type with no case yields
     * zero, which only equals a zero detail amount.
     */
    private static BigDecimal getBizAmount(DynamicObject bizBill, String type, Boolean matchByEntry, Long bizBillEntryId) {
        switch (type) {
            case "rec":
                return bizBill.getBigDecimal("actrecamt");
            case "pay":
                return bizBill.getBigDecimal("totalpayamt");
            case "agentpay": {
                //代发单
                AtomicReference<BigDecimal> amount = new AtomicReference<>(bizBill.getBigDecimal("dpamt"));
                if (matchByEntry && EmptyUtil.isNoEmpty(bizBillEntryId)) {
                    DynamicObjectCollection billEntryColl = bizBill.getDynamicObjectCollection("entry");
                    billEntryColl.stream().filter(item -> bizBillEntryId.equals(item.getLong("id"))).findFirst().ifPresent(item -> amount.set(item.getBigDecimal("e_amount")));
                }
                return amount.get();
            }
            case "transup":
            case "transdown": {
                AtomicReference<BigDecimal> amount = new AtomicReference<>(bizBill.getDynamicObjectCollection("entrys").stream()
                        .map(item -> item.getBigDecimal("transamt")).reduce(BigDecimal.ZERO, BigDecimal::add));
                // For transfer up and down, the bill has no header amount: the sum of its entries'
                // transamt is the default. When matching by entry and the entry is found, that
                // entry's transamt is used instead.
                if (matchByEntry && EmptyUtil.isNoEmpty(bizBillEntryId)) {
                    DynamicObjectCollection billEntryColl = bizBill.getDynamicObjectCollection("entrys");
                    // An entry id not present in entrys keeps the summed total.
                    billEntryColl.stream().filter(item -> bizBillEntryId.equals(item.getLong("id"))).findFirst().ifPresent(item -> amount.set(item.getBigDecimal("transamt")));
                }
                return amount.get();
            }
            case "transhandle":
                // 付款交易处理单
                return bizBill.getBigDecimal("actpayamt");
            // Reached only when autoMatch rewrote type for foreign exchange with a receipt
            // direction; any other direction there gives exchange_sell and uses sellamount.
            case "exchange_buy":
                return bizBill.getBigDecimal("buyamount");
            case "exchange_sell":
                return bizBill.getBigDecimal("sellamount");
            default:
                return BigDecimal.ZERO;
        }
    }

    /**
     * 一条匹配结果：匹配关系及交易明细、业务单据id
     */
    private static class AutoMatchData {
        /**
         * 关系类型
         */
        private String matchRel;
        /**
         * 源单id
         */
        private Set<Object> srcIdSet;

        /**
         * 业务单据id
         */
        private Set<Object> tarIdSet;

        /**
         * Stores the given sets as passed, without copying; matchRel holds the rule entry's
         * e_matchrel string, resolved later through MatchRelEnum.getByValue.
         */
        public AutoMatchData(String matchRel,
                             Set<Object> srcIdSet,
                             Set<Object> tarIdSet) {
            this.matchRel = matchRel;
            this.srcIdSet = srcIdSet;
            this.tarIdSet = tarIdSet;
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
    }
}
