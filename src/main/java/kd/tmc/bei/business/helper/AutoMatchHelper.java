/*
 * Runs automatic matching of selected bei_intelpay transaction records against business bills, and
 * keeps the bookkeeping that matching needs. autoMatch groups the selected records by company and
 * asks AutoMatchCalMultiHelper for compare results per smart-match rule; dealMatchResult then
 * turns those results into cas_autocalresult records and saves them in one batch. getMatchAmount
 * derives matched and unmatched amounts and a match flag, and initMatchAmount writes them onto a
 * bill using property names from getBillFieldMap. The remaining methods build bill and bank-check
 * query filters, edit the recedbillentry link rows of a transaction record, and lock or release
 * bills through MutexServiceHelper.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.bei.common.enums.AutoMatchFlagEnum;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.enums.MatchBizTypeEnum;
import kd.tmc.fbp.common.enums.MatchRelEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 自动匹配帮助类
 *
 */
public class AutoMatchHelper {

    /**
     * Day from which the next purge of old cas_autocalresult rows is due. It starts at the date
     * the class is loaded, so the first matching run afterwards schedules a purge. The purge task
     * then moves it to the following day, so later runs on the same day skip the purge. It is
     * static, so every caller in the process shares it.
     */
    private static Date doOpDate = DateUtils.getCurrentDate();
	private static final Log logger = LogFactory.getLog(AutoMatchHelper.class);

    /**
     * Keys of the maps returned by getMatchAmount and of the per-group field maps built by
     * getFieldMap. The same key names a computed value in one map and, in the other, the bill
     * property that stores it. This is how initMatchAmount and initMatchAmountInCancelMatch pair
     * computed values with bill fields.
     */
    private static final String MATCH_AMT = "matchAmount";
    private static final String UN_MATCH_AMT = "unMatchAmount";
    private static final String MATCH_FLAG = "matchFlag";
    private static final String MATCH_FLAG_MSG = "matchFlagMsg";


    /**
     * 自动匹配-类型
     * @param selectRows 选择行记录
     * @param bizTypeList 自动匹配模板列表
     * @param thisOpNumber 操作编号
     * @return   自动匹配是否调整到预匹配页面
     */
    public static boolean autoMatchByBizType(ListSelectedRowCollection selectRows, List<String> bizTypeList, String thisOpNumber, String direction) {
        // Converts each template code to its enum in list order, so templates are matched in the
        // order the caller gave them.
        List<MatchBizTypeEnum> bizTypeEnumList = new ArrayList<>(bizTypeList.size());
        for (String bizType : bizTypeList) {
            MatchBizTypeEnum bizTypeEnum = MatchBizTypeEnum.getMatchBizTypeEnum(bizType);
            bizTypeEnumList.add(bizTypeEnum);
        }
        return autoMatch(selectRows, bizTypeEnumList, thisOpNumber, direction);
    }

    /**
     * 自动匹配
     * @param selectRows 选择行记录
     * @param bizTypeEnumList 自动匹配模板列表
     * @param thisOpNumber 操作编号
     * @return   自动匹配是否调整到预匹配页面
     */
    public static boolean autoMatch(ListSelectedRowCollection selectRows, List<MatchBizTypeEnum> bizTypeEnumList, String thisOpNumber, String direction) {
        // A null or empty selection returns false without any query. The selected ids are loaded
        // once from bei_intelpay to find each record's company. The collector keeps the first
        // value if an id repeats.
        if (selectRows != null && selectRows.size() > 0    ) {
            Set<Object> companyPKs = new HashSet<>();
            //交易明细组织ID-交易明细IDS的对应关系
            List<Object> pkIds = (List)selectRows.stream().map(row -> row.getPrimaryKeyValue()).collect(Collectors.toList());
            //查出交易明细的业务组织信息
            DynamicObject[] selObjs = BusinessDataServiceHelper.load("bei_intelpay", "id,company", new QFilter[]{new QFilter("id", "in", pkIds)});
            Map<Object, Object> orgRelationMap = Arrays.asList(selObjs).stream().collect(Collectors.toMap((o) -> {
                return o.getPkValue();
            }, (o) -> {
                return o.getDynamicObject("company").getPkValue();
            }, (a, b) -> {
                return a;
            }));

            // Groups record ids by company in selection order. A selected id that was not loaded
            // gets a null company and is grouped under the null key. Example: ids 1, 2 and 3 with
            // companies A, B and A give {A:[1,3], B:[2]} and companyPKs {A,B}.
            Map<Object, List<Object>> tdIdMap = new HashMap<>();
            for (ListSelectedRow row : selectRows) {
                Object companyId = orgRelationMap.get(row.getPrimaryKeyValue());
                companyPKs.add(companyId);
                //将组织-流水记录按组织进行分组
                List<Object> tdIdList = tdIdMap.get(companyId);
                if (tdIdList == null) {
                    tdIdList = new ArrayList<>();
                }
                tdIdList.add(row.getPrimaryKeyValue());
                tdIdMap.put(companyId, tdIdList);
            }
            boolean result = false;
            // Each template is handled in turn. A template with no rule for these companies and
            // this direction is skipped before the purge and the size check.
            for (MatchBizTypeEnum matchBizTypeEnum : bizTypeEnumList) {
                //是否存在审核数据比对规则，快速返回
                if (!AutoMatchCalMultiHelper.isExistSmartRule(companyPKs, matchBizTypeEnum, direction)) {
                    continue;
                }
                //先通过当前日期判定是否删除历史数据
                if (DateUtils.getCurrentDate().compareTo(doOpDate) >= 0) {
                    //在线程中提交清空数据，并刷新清空数据时间
                    ThreadPools.executeOnceIncludeRequestContext("deleteHistoryData", () -> {
                        QFilter datefilter = new QFilter("createtime", "<", DateUtils.getCurrentDate());
                        DeleteServiceHelper.delete("cas_autocalresult", new QFilter[]{datefilter});
                        doOpDate = DateUtils.getNextDay(DateUtils.getCurrentDate(), 1);
                    });
                }
                // More than 10000 selected records aborts the whole call with a business
                // exception. The selection size does not change inside the loop, so the first
                // template that has a rule throws before any result is saved.
                if (selectRows.size() > 10000) {
                    throw new KDBizException(ResManager.loadKDString("选择记录不能超过一万条。", "AutoMatchHelper_01", "tmc-bei-business"));
                }

                // Returns one pair per smart-match rule header. The left side is the
                // cas_smartmatch id and the right side holds its compare results, which
                // dealMatchResult persists.
                List<Pair<Object, List<CompareResult>>> results = AutoMatchCalMultiHelper.autoMatchCal(companyPKs, tdIdMap, matchBizTypeEnum, direction);
                boolean dealResult = dealMatchResult(results, matchBizTypeEnum, thisOpNumber);
                // This keeps a true value and otherwise takes the current template's outcome. It
                // acts as a logical OR that still runs every template, so the method returns true
                // when any template saved results.
                result = result ? result : dealResult;
            }

            return result;
		}
		return false;
	}

	/**
	 * 自动匹配-类型
	 * @param selectRows 选择行记录
	 * @param biztype 自动匹配模板
	 * @param thisOpnumber 操作编号
     * @return   自动匹配是否调整到预匹配页面
	 */
	public static boolean autoMatch(ListSelectedRowCollection selectRows, MatchBizTypeEnum biztype, String thisOpnumber, String direction) {
		// Same flow as the list overload, for a single template. Two differences: the
		// rule-existence check is called without the direction, and a missing rule returns false
		// at once.
		if (selectRows != null && selectRows.size() > 0	) {
            Set<Object> companyPKs = new HashSet<>();
            //交易明细组织ID-交易明细IDS的对应关系
            List<Object> pkIds = (List)selectRows.stream().map(row -> row.getPrimaryKeyValue()).collect(Collectors.toList());
            //查出交易明细的业务组织信息
            DynamicObject[] selObjs = BusinessDataServiceHelper.load("bei_intelpay", "id,company", new QFilter[]{new QFilter("id", "in", pkIds)});
            Map<Object, Object> orgRelationMap = Arrays.asList(selObjs).stream().collect(Collectors.toMap((o) -> {
                return o.getPkValue();
            }, (o) -> {
                return o.getDynamicObject("company").getPkValue();
            }, (a, b) -> {
                return a;
            }));

            Map<Object, List<Object>> tdIdMap = new HashMap<>();
            for (ListSelectedRow row : selectRows) {
                Object companyId = orgRelationMap.get(row.getPrimaryKeyValue());
                companyPKs.add(companyId);
                //将组织-流水记录按组织进行分组
                List<Object> tdIdList = tdIdMap.get(companyId);
                if (tdIdList == null) {
                    tdIdList = new ArrayList<>();
                }
                tdIdList.add(row.getPrimaryKeyValue());
                tdIdMap.put(companyId, tdIdList);
            }

			//是否存在审核数据比对规则，快速返回
            if (!AutoMatchCalMultiHelper.isExistSmartRule(companyPKs, biztype)) {
                return false;
            }

			//先通过当前日期判定是否删除历史数据
			if (DateUtils.getCurrentDate().compareTo(doOpDate) >= 0) {
                //在线程中提交清空数据，并刷新清空数据时间
                ThreadPools.executeOnceIncludeRequestContext("deleteHistoryData", () -> {
                    QFilter datefilter = new QFilter("createtime", "<", DateUtils.getCurrentDate());
                    DeleteServiceHelper.delete("cas_autocalresult", new QFilter[]{datefilter});
                    doOpDate = DateUtils.getNextDay(DateUtils.getCurrentDate(), 1);
                });
			}
			if (selectRows.size() > 10000) {
                throw new KDBizException(ResManager.loadKDString("选择记录不能超过一万条。", "AutoMatchHelper_01", "tmc-bei-business"));
            }

            List<Pair<Object, List<CompareResult>>> results = AutoMatchCalMultiHelper.autoMatchCal(companyPKs, tdIdMap, biztype, direction);
            // True only when dealMatchResult saved at least one record for this template.
            return dealMatchResult(results, biztype, thisOpnumber);
        }
        return false;
    }

    /**
     * 处理比对结果
     * @param results：比对结果
     * @param biztype：业务类别
     * @param thisOpnumber：操作编号
     * @return：是否保存了比对结果
     */
    private static boolean dealMatchResult(List<Pair<Object, List<CompareResult>>> results, MatchBizTypeEnum biztype, String thisOpnumber) {
        // Null or empty results return false. All rule headers named on the left of the pairs are
        // loaded in one call. The id-keyed map keeps the first object if an id repeats.
        if (results != null && results.size() > 0) {
            List<Object> matchRuleIdList = results.stream().map(item -> item.getLeft()).collect(Collectors.toList());
            DynamicObject[] smartMatchArr = BusinessDataServiceHelper.load( matchRuleIdList.toArray(), MetadataServiceHelper.getDataEntityType("cas_smartmatch"));
            Map<Long, DynamicObject> smartMatchMap = Arrays.stream(smartMatchArr).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity(), (k1, k2) -> k1));

            List<DynamicObject> autoSaveList = new ArrayList<>();
            // Pairs with no compare results are skipped. For the others, matching by entry is on
            // when any rule row of the header has e_matchbyentry set. Target ids in the results
            // are then bill entry ids, and their parent bill ids are looked up so both can be
            // written.
            for (Pair<Object, List<CompareResult>> result : results) {
                List<CompareResult> rs = result.getRight();
                if (rs != null && rs.size() > 0) {
                    DynamicObject smartMatch = smartMatchMap.get(result.getLeft());
                    DynamicObjectCollection matchEntrys = smartMatch.getDynamicObjectCollection("entryentity");
                    boolean matchByEntry = matchEntrys.stream().anyMatch(item -> item.getBoolean("e_matchbyentry"));
                    Map<Object, Object> bizBIllEntryMap = new HashMap<>(16);
                    if (matchByEntry) {
                        Set<Object> billEntryIdSet = rs.stream()
                                .map(item -> item.getTarIdSet())
                                .flatMap(Collection::stream)
                                .collect(Collectors.toSet());
                        // Only agent-pay, transfer-up and transfer-down bills get an entry lookup
                        // here. The map goes from entry id to bill id; for example, entry 501 of
                        // bill 500 gives {501:500}.
                        if (biztype == MatchBizTypeEnum.AGENTPAY) {
                            DynamicObjectCollection billEntryColl = QueryServiceHelper.query("cas_agentpaybill", "id,entry.id", new QFilter[]{new QFilter("entry.id", "in", billEntryIdSet)});
                            bizBIllEntryMap = billEntryColl.stream()
                                    .collect(Collectors.toMap(item -> item.get("entry.id"), item -> item.get("id")));
                        } else if (biztype == MatchBizTypeEnum.TRANSUP) {
                            DynamicObjectCollection billEntryColl = QueryServiceHelper.query("fca_transupbill", "id,entrys.id", new QFilter[]{new QFilter("entrys.id", "in", billEntryIdSet)});
                            bizBIllEntryMap = billEntryColl.stream()
                                    .collect(Collectors.toMap(item -> item.get("entrys.id"), item -> item.get("id")));
                        } else if (biztype == MatchBizTypeEnum.TRANSDOWN) {
                            DynamicObjectCollection billEntryColl = QueryServiceHelper.query("fca_transdownbill", "id,entrys.id", new QFilter[]{new QFilter("entrys.id", "in", billEntryIdSet)});
                            bizBIllEntryMap = billEntryColl.stream()
                                    .collect(Collectors.toMap(item -> item.get("entrys.id"), item -> item.get("id")));
                        }
                    }
                    // Results are grouped by the id of the rule row that produced them, so each
                    // group can be written with that row's relation type and sequence.
                    Map<Object, List<CompareResult>> group = rs.stream().collect(Collectors.groupingBy(CompareResult::getRuleId));
                    addAutoSaveList(biztype, thisOpnumber, autoSaveList, result, matchEntrys, bizBIllEntryMap, group);
                }
            }
            // Every record built for every header is saved in one call. Returning true tells the
            // caller that something was written.
            if (autoSaveList.size() > 0) {
                SaveServiceHelper.save(autoSaveList.toArray(new DynamicObject[autoSaveList.size()]));

                return true;
            }
        }
        return false;
    }

    /**
     * Appends the result records for each rule-row group to autoSaveList. The rule row is found by
     * comparing its id with the group key; if no row matches, get() throws NoSuchElementException.
     * One-to-one rows use one builder, and one-to-many or many-to-one rows use the other. Any
     * other relation adds nothing.
     */
    private static void addAutoSaveList(MatchBizTypeEnum biztype, String thisOpnumber,
                                        List<DynamicObject> autoSaveList, Pair<Object, List<CompareResult>> result,
                                        DynamicObjectCollection matchEntrys, Map<Object, Object> bizBIllEntryMap, Map<Object, List<CompareResult>> group) {
        for (Map.Entry<Object, List<CompareResult>> compareEntry : group.entrySet()) {
            Object ruleId = compareEntry.getKey();
            List<CompareResult> compareResults = compareEntry.getValue();
            DynamicObject matchEntry = matchEntrys.stream().filter(v -> ruleId.equals(v.get("id"))).findFirst().get();
            String matchRel = matchEntry.getString("e_matchrel");
            int seq = matchEntry.getInt("seq");
            MatchRelEnum matchRelEnum = MatchRelEnum.getByValue(matchRel);
            List<DynamicObject> autoSaveObj = null;
            switch (matchRelEnum) {
                case ONE_TO_ONE:
                    autoSaveObj = createOneToOneAutoSaveObj(thisOpnumber, compareResults, ruleId, seq, biztype, result.getLeft(),
                        matchEntry.getBoolean("e_matchbyentry"), bizBIllEntryMap);
                    break;
                case ONE_TO_MANY:
                case MANY_TO_ONE:
                    autoSaveObj = createNotOneToOneAutoSaveObj(thisOpnumber, compareResults, ruleId, seq, biztype, result.getLeft(),
                        matchEntry.getBoolean("e_matchbyentry"), bizBIllEntryMap);
                    break;
                default:
                    break;
            }
            if (null != autoSaveObj) {
                autoSaveList.addAll(autoSaveObj);
            }
        }
    }

    /**
     * Builds one cas_autocalresult per compare result, with every source and target id as an entry
     * row. Source rows get record "0" and target rows get the template's record value. The seq
     * counter is created once before the loop, so numbering continues across results: a first
     * result with two sources and one target uses 1 to 3, and the next result starts at 4.
     */
    private static List<DynamicObject> createNotOneToOneAutoSaveObj(String thisOpnumber,
                                                                    List<CompareResult> compareResults, Object ruleId, int entrySeq, MatchBizTypeEnum biztype,
                                                                    Object smartMatch, boolean matchByEntry, Map<Object, Object> bizBIllEntryMap) {
        int seq = 1;
        List<DynamicObject> autoSaveList = new ArrayList<>(10);
        for (CompareResult compareResult : compareResults) {
            DynamicObject autoSaveObj = BusinessDataServiceHelper.newDynamicObject("cas_autocalresult");
            // A new long id is generated from the entity's alias and is also used as the name, so
            // each record has a distinct name. The number field carries the operation number
            // shared by the whole run.
            Object pk = DB.genLongId(EntityMetadataCache.getDataEntityType("cas_autocalresult").getAlias());
            autoSaveObj.set("id", pk);
            autoSaveObj.set("number", thisOpnumber);
            autoSaveObj.set("name", String.valueOf(pk));
            // matchstatus starts as "0" and createtime as the current time. createtime is the
            // value the daily purge in autoMatch compares with today.
            autoSaveObj.set("matchstatus", "0");
            autoSaveObj.set("smartmatch", smartMatch);
            autoSaveObj.set("createtime", new Date());
            autoSaveObj.set("ruleentry", ruleId);
            autoSaveObj.set("entryseq", entrySeq);
            DynamicObjectCollection entry = autoSaveObj.getDynamicObjectCollection("entryentity");
            for (Object srcId : compareResult.getSrcIdSet()) {
                DynamicObject r1 = entry.addNew();
                r1.set("seq", seq++);
                r1.set("record", "0");
                r1.set("billid", srcId);
            }
            for (Object tarId : compareResult.getTarIdSet()) {
                DynamicObject r2 = entry.addNew();
                r2.set("seq", seq++);
                String record = biztype.getRecord();
                r2.set("record", record);
                Object billId = tarId;
                r2.set("billid", billId);
                // When matching by entry, the target id is an entry id. It is kept in billentryid,
                // and billid is replaced by the parent bill id from the map. Example: target 501
                // becomes billentryid 501 and billid 500.
                if (matchByEntry) {
                    r2.set("billentryid", billId);
                    billId = bizBIllEntryMap.get(billId);
                    r2.set("billid", billId);
                }
            }
            autoSaveList.add(autoSaveObj);
        }
        return autoSaveList;
    }

    /**
     * Builds one cas_autocalresult per compare result with exactly two entry rows: seq 1 for the
     * source and seq 2 for the target. Only the first element of each id set is read, and an empty
     * set makes next() throw NoSuchElementException. The matchByEntry flag passed in is the rule
     * row's own flag, while the map was built when any row of the header had the flag set.
     */
    private static List<DynamicObject> createOneToOneAutoSaveObj(String thisOpnumber, List<CompareResult> compareResults,
                                                                 Object ruleId, int seq, MatchBizTypeEnum biztype, Object smartMatch, boolean matchByEntry,
                                                                 Map<Object, Object> bizBIllEntryMap) {
            List<DynamicObject> autoSaveList = new ArrayList<>(10);
            for (CompareResult compareResult : compareResults) {
                DynamicObject autoSaveObj = BusinessDataServiceHelper.newDynamicObject("cas_autocalresult");
                //生成id
                Object pk = DB.genLongId(EntityMetadataCache.getDataEntityType("cas_autocalresult").getAlias());
                autoSaveObj.set("id", pk);
                autoSaveObj.set("number", thisOpnumber);
                autoSaveObj.set("name", String.valueOf(pk));
                autoSaveObj.set("matchstatus", "0");
                autoSaveObj.set("smartmatch", smartMatch);
                autoSaveObj.set("createtime", new Date());
                autoSaveObj.set("ruleentry", ruleId);
                autoSaveObj.set("entryseq", seq);
                DynamicObjectCollection entry = autoSaveObj.getDynamicObjectCollection("entryentity");
                DynamicObject r1 = entry.addNew();
                r1.set("seq", 1);
                r1.set("record", "0");
                r1.set("billid", compareResult.getSrcIdSet().iterator().next());
                DynamicObject r2 = entry.addNew();
                r2.set("seq", 2);
                String record = biztype.getRecord();
                r2.set("record", record);
                Object billId = compareResult.getTarIdSet().iterator().next();
                r2.set("billid", billId);
                // Same entry-to-bill replacement as in the builder for many-sided relations.
                if (matchByEntry) {
                    r2.set("billentryid", billId);
                    billId = bizBIllEntryMap.get(billId);
                    r2.set("billid", billId);
                }
                autoSaveList.add(autoSaveObj);
            }
            return autoSaveList;
    }

    /**
     * Derives the state after adding amount to what is already matched, counting null inputs as
     * zero. allAmount is the bill total (matched plus unmatched) and tAmount is the matched total
     * after this match. The map gets tAmount as the matched amount, unMatchAmount minus amount as
     * the remaining amount, a flag, and a message. The message stays empty unless the flag is
     * ERROR.
     */
    public static Map<String, Object> getMatchAmount(BigDecimal amount, BigDecimal matchAmount, BigDecimal unMatchAmount) {
        if (amount == null) {
            amount = BigDecimal.ZERO;
        }
        if (matchAmount == null) {
            matchAmount = BigDecimal.ZERO;
        }
        if (unMatchAmount == null) {
            unMatchAmount = BigDecimal.ZERO;
        }
        Map<String, Object> tMatchResult = new HashMap<>(4);
        //获取匹配完结状态
        String matchFlag;
        BigDecimal allAmount = matchAmount.add(unMatchAmount);
        BigDecimal tAmount = matchAmount.add(amount);
        tMatchResult.put(MATCH_AMT, tAmount);
        tMatchResult.put(MATCH_FLAG_MSG, "");
        // The order of the tests matters: equal totals give ALL before the zero test, so a zero
        // bill with nothing matched is ALL. Example: matched 50, unmatched 50 and amount 50 give
        // 100 against 100, so the flag is ALL and 0 remains. With matched 0 and amount 0, tAmount
        // is 0, so the flag is NONE.
        if (allAmount.compareTo(tAmount) == 0) {
            matchFlag = AutoMatchFlagEnum.ALL.getValue();
        } else if (BigDecimal.ZERO.compareTo(tAmount) == 0) {
            matchFlag = AutoMatchFlagEnum.NONE.getValue();
        } else if (allAmount.abs().compareTo(tAmount.abs()) > 0 && ((BigDecimal.ZERO.compareTo(allAmount) > 0 && BigDecimal.ZERO.compareTo(tAmount) > 0) ||
                ((BigDecimal.ZERO.compareTo(allAmount) < 0 && BigDecimal.ZERO.compareTo(tAmount) < 0)))) {
            matchFlag = AutoMatchFlagEnum.SOME.getValue();
        } else {
            logger.error("匹配异常的场景－－amount：{},matchAmount:{},unMatchAmount:{}", amount, matchAmount, unMatchAmount);
            matchFlag = AutoMatchFlagEnum.ERROR.getValue();
            // Within ERROR, a tAmount larger in size than the total but of the same sign is
            // reported as over-matching. Example: matched 50, unmatched 50 and amount 70 give 120
            // against 100. Other cases, such as opposite signs, get the general error message.
            if (allAmount.abs().compareTo(tAmount.abs()) < 0 && ((BigDecimal.ZERO.compareTo(allAmount) > 0 && BigDecimal.ZERO.compareTo(tAmount) > 0) ||
                    ((BigDecimal.ZERO.compareTo(allAmount) < 0 && BigDecimal.ZERO.compareTo(tAmount) < 0)))) {
                //超额匹配
                logger.error("总金额和已匹配金额同号，同为正或同为负，超额匹配");
                tMatchResult.put(MATCH_FLAG_MSG, ResManager.loadKDString("超额匹配。", "AutoMatchHelper_02", "tmc-bei-business"));
            } else {
                logger.error("匹配异常");
                tMatchResult.put(MATCH_FLAG_MSG, ResManager.loadKDString("匹配异常。", "AutoMatchHelper_03", "tmc-bei-business"));
            }
        }
        // The remaining amount is computed from the inputs after null defaulting, whatever flag
        // was chosen. In the over-match example it becomes 50 - 70 = -20.
        tMatchResult.put(UN_MATCH_AMT, unMatchAmount.subtract(amount));
        tMatchResult.put(MATCH_FLAG, matchFlag);
        return tMatchResult;
    }

    /**
     * 设置单据关联其它来源流水的匹配金额和匹配状态
     * @param amount 本次匹配金额
     * @param matchAmount 已匹配金额
     * @param unMatchAmount 未匹配金额
     * @param isRelateOtherFlow 是否已关联其它来源流水
     * @param oMatchAmount 其它来源流水已匹配金额
     * @param oUnMatchAmount 其它来源流水未匹配金额
     * @return
     */
    public static Map<String, Object> getMatchAmount(BigDecimal amount, BigDecimal matchAmount, BigDecimal unMatchAmount,
                                                     Boolean isRelateOtherFlow, BigDecimal oMatchAmount, BigDecimal oUnMatchAmount) {
        // Starts from the three-argument result and only adjusts the flag and message for flows
        // from the other side. isRelateOtherFlow is unboxed, so it must not be null. Any o amount
        // read in a branch must be non-null, because it is passed to compareTo on zero.
        Map<String, Object> tMatchResult = getMatchAmount(amount, matchAmount, unMatchAmount);
        if (tMatchResult != null) {
            // With a related other flow, an ALL result drops to SOME while the other flow still
            // has an unmatched amount. A NONE result rises to SOME once the other flow has any
            // matched amount. Example: ALL here with oUnMatchAmount 30 becomes SOME.
            if (isRelateOtherFlow) {
                //从来源流水设置单据关联其它来源流水匹配金额 全匹配，若来源流水未匹配金额 ≠0 设置匹配状态 is 局部匹配
                if (AutoMatchFlagEnum.ALL.getValue().equals(tMatchResult.get(MATCH_FLAG))) {
                    if (BigDecimal.ZERO.compareTo(oUnMatchAmount) != 0) {
                        tMatchResult.put(MATCH_FLAG, AutoMatchFlagEnum.SOME.getValue());
                    }
                } else if (AutoMatchFlagEnum.NONE.getValue().equals(tMatchResult.get(MATCH_FLAG))) {
                    //没匹配已匹配金额 ≠0 设置匹配状态 is 局部匹配
                    if (BigDecimal.ZERO.compareTo(oMatchAmount) != 0) {
                        tMatchResult.put(MATCH_FLAG, AutoMatchFlagEnum.SOME.getValue());
                    }
                }
            } else {
                //从本单设置单据关联其它来源流水匹配金额 若来源流水已匹配金额 ≠0 设置匹配状态 is 匹配异常 并设置匹配异常信息
                if (BigDecimal.ZERO.compareTo(oMatchAmount) != 0) {
                    tMatchResult.put(MATCH_FLAG, AutoMatchFlagEnum.ERROR.getValue());
                    if (matchAmount.add(unMatchAmount).abs().compareTo(oMatchAmount.abs()) < 0 && (BigDecimal.ZERO.compareTo(matchAmount.add(unMatchAmount).multiply(oMatchAmount)) < 0)) {
                        //超额匹配
                        tMatchResult.put(MATCH_FLAG_MSG, ResManager.loadKDString("超额匹配。", "AutoMatchHelper_02", "tmc-bei-business"));
                    } else {
                        tMatchResult.put(MATCH_FLAG_MSG, ResManager.loadKDString("本单实际无需关联对方流水，但已存在对方流水关联记录。", "AutoMatchHelper_04", "tmc-bei-business"));
                    }
                }
            }
        }
        return tMatchResult;
    }

    /**
     * 自动匹配，银行对账标志一定为空，否则为手工匹配，业务类别为银行直联标志，一定不能为空
     * @param biztype：业务类别
     * @param isAutoMatch：是否自动匹配：true：自动匹配，生成底层交易明细也回到该方法，false：反向操作（取消匹配、执行关联、退回所属）。
     * @return：银行对账标志Filter
     */
    public static QFilter getBankCheckFlagFilter(MatchBizTypeEnum biztype, boolean isAutoMatch) {
        // Builds the condition on the bill's bank-check flag. For automatic matching it selects
        // bills whose flag is unset: a null entry field for receipt, payment and agent-pay bills,
        // or a text field equal to a single space for transfer and hand-over bills. For the
        // reverse operations both tests are negated. Templates not listed return null, so callers
        // must handle a null filter.
        QFilter bankcheckflagFilter = null;
        String cp = null;
        //银行直联标志
        QFilter entryNullQFilter = QFilter.isNull("bankcheckentity.ebankcheckflag");

        if (isAutoMatch) {
            cp = "=";
        } else {
            cp = "!=";
            entryNullQFilter = QFilter.isNotNull("bankcheckentity.ebankcheckflag");
        }

        // 收款单
        if (MatchBizTypeEnum.REC == biztype) {
            bankcheckflagFilter = entryNullQFilter;
        }
        // 付款单
        else if (MatchBizTypeEnum.PAY == biztype) {
            bankcheckflagFilter = entryNullQFilter;
        }
        // 代发代扣单（拆分、未拆分同一个法人的代发代扣单）
        else if (MatchBizTypeEnum.AGENTPAY == biztype) {
            bankcheckflagFilter = entryNullQFilter;
        }
        //内转入单 ，银行直联标志字段为文本字段
        else if (MatchBizTypeEnum.TRANSUP == biztype) {
            bankcheckflagFilter = new QFilter("entrys.bankcheckflag", cp, " ");
        }
        //内转出单，银行直联标志字段为文本字段
        else if (MatchBizTypeEnum.TRANSDOWN == biztype) {
            bankcheckflagFilter = new QFilter("entrys.bankcheckflag", cp, " ");
        }
        //支付移交，银行直联标志字段为文本字段
        else if (MatchBizTypeEnum.TRANSHANDLE == biztype) {
            bankcheckflagFilter = new QFilter("beibankcheckflag", cp, " ");
        }

        return bankcheckflagFilter;
    }

    /**
     * 获取底层交易明细的银行直联标志过滤条件
     * @param biztype
     * @param tBankCheckFlags
     * @return
     */
    public static QFilter getBankCheckFlagFilter(MatchBizTypeEnum biztype, Set<String> tBankCheckFlags) {
        // Variant that selects bills whose bank-check flag is one of the given values. It uses the
        // same field per template as the boolean overload, and templates not listed return null.
        QFilter bankcheckflagFilter = null;
        // 收款单
        if (MatchBizTypeEnum.REC == biztype) {
            bankcheckflagFilter = new QFilter("bankcheckentity.ebankcheckflag", "in", tBankCheckFlags);
        }
        // 付款单
        else if (MatchBizTypeEnum.PAY == biztype) {
            bankcheckflagFilter = new QFilter("bankcheckentity.ebankcheckflag", "in", tBankCheckFlags);
        }
        // 代发代扣单（拆分、未拆分同一个法人的代发代扣单）
        else if (MatchBizTypeEnum.AGENTPAY == biztype) {
            bankcheckflagFilter = new QFilter("bankcheckentity.ebankcheckflag", "in", tBankCheckFlags);
        }
        //内转入单 ，银行直联标志字段为文本字段
        else if (MatchBizTypeEnum.TRANSUP == biztype) {
            bankcheckflagFilter = new QFilter("entrys.bankcheckflag", "in", tBankCheckFlags);
        }
        //内转出单，银行直联标志字段为文本字段
        else if (MatchBizTypeEnum.TRANSDOWN == biztype) {
            bankcheckflagFilter = new QFilter("entrys.bankcheckflag", "in", tBankCheckFlags);
        }
        //支付移交，银行直联标志字段为文本字段
        else if (MatchBizTypeEnum.TRANSHANDLE == biztype) {
            bankcheckflagFilter = new QFilter("beibankcheckflag", "in", tBankCheckFlags);
        }

        return bankcheckflagFilter;
    }

    /**
     * 初始化单据匹配过滤条件，公共条件主要包过：账号 、启用日期
     * @param biztype：业务类别
     * @param isAutoMatch：是否自动匹配：true：自动匹配，生成底层交易明细也回到该方法，false：反向操作（取消匹配、执行关联、退回所属）。
     * @param accountIdSet：账号ID子弹
     * @param enableDate：启用日期
     * @return：返回一个单据匹配的过滤条件
     */
    public static QFilter getBillFilter(MatchBizTypeEnum biztype, boolean isAutoMatch, Set<Object> accountIdSet, Set<String> oppBankBumberSet,
            Set<Object> currencyIdSet, Date enableDate, String direction) {
        return getBillFilter(biztype, isAutoMatch, accountIdSet, oppBankBumberSet, currencyIdSet, enableDate, direction, true);
    }

    public static QFilter getBillFilter(MatchBizTypeEnum biztype, boolean isAutoMatch, Set<Object> accountIdSet, Set<String> oppBankBumberSet,
            Set<Object> currencyIdSet, Date enableDate, String direction, boolean entryMatch) {
        // First builds the base filter per template: status exclusions, match-flag state, and
        // which properties hold the account, date and currency. Then shared conditions are
        // appended. The account must be in accountIdSet when that set is non-empty, and the date
        // must be on or after enableDate when one is given. Only for cross-direction receipt or
        // payment matching are the counterpart account number and currency added. A template with
        // no branch returns null and skips the shared part.
        QFilter tBillFilter = null;
        //生成账号过滤时使用
        String accountBankProperty = null;
        String accountBankNumberProp = null;
        String currencyProp = null;
        //生成日期过滤时使用，例如拆分代发代扣，根据银行日期来过 其余情况根据下达日期过滤
        String bizDateProperty = null;
        if (MatchBizTypeEnum.REC == biztype) {
            tBillFilter = new QFilter("billstatus", "!=", BillStatusEnum.CHARGEBANK.getValue());
            //账号
            accountBankProperty = "accountbank";
            //下达日期
            bizDateProperty = "bizdate";
            // 币别
            currencyProp = "currency";
            // Automatic matching of a receipt bill against a pay-direction flow takes only bills
            // that relate to other flows, are not fully matched and still have an unmatched pay
            // amount; it also switches the account property to the payer account. In the normal
            // direction a bill qualifies if it relates to other flows and is NONE or SOME, or does
            // not relate and is NONE. Its matched receipt amount must also differ from actrecamt,
            // with the trailing true marking that value as an expression.
            if (isAutoMatch) {
                // 手工匹配不用管匹配状态
                if ("pay".equals(direction)) {
                    accountBankNumberProp = "accountbank.bankaccountnumber";
                    accountBankProperty = "payeracctbank";
                    tBillFilter.and("relateotherflow", "=", "1")
                            .and("matchflag", "in", Arrays.asList(AutoMatchFlagEnum.NONE.getValue(), AutoMatchFlagEnum.SOME.getValue()))
                            .and("unmatchamountpay", "!=", 0);
                } else {
                    accountBankNumberProp = "payeracctbanknum";
                    QFilter matchFlagFilter = new QFilter("relateotherflow", "=", "1")
                            .and("matchflag", "in", Arrays.asList(AutoMatchFlagEnum.NONE.getValue(), AutoMatchFlagEnum.SOME.getValue()));
                    matchFlagFilter.or(new QFilter("relateotherflow", "=", "0").and("matchflag", "=", AutoMatchFlagEnum.NONE.getValue()));
                    tBillFilter.and(matchFlagFilter);
                    tBillFilter.and(new QFilter("matchamountrec", "!=", "actrecamt",true));
                }
            } else {
                // Manual and reverse operations only require the flag to be NONE or SOME.
                tBillFilter.and("matchflag", "in", Arrays.asList(AutoMatchFlagEnum.NONE.getValue(), AutoMatchFlagEnum.SOME.getValue()));
            }
        } else if (MatchBizTypeEnum.PAY == biztype) {
            tBillFilter = new QFilter("billstatus", "not in", Arrays.asList(BillStatusEnum.CHARGEBANK.getValue(), BillStatusEnum.DEAD.getValue(),
                    BillStatusEnum.DRAFTING.getValue())).and("entrustorg", "=", 0);
            //账号
            accountBankProperty = "payeracctbank";
            //下达日期
            bizDateProperty = "bizdate";
            // 币别
            currencyProp = "dpcurrency";
            // Mirror of the receipt case. Against a rec-direction flow the payee account is used
            // and unmatchamountrec must be non-zero; otherwise matchamountpay must differ from
            // actpayamt. For this template the base filter keeps only payment bills whose
            // entrustorg is 0.
            if (isAutoMatch) {
                // 手工匹配不用管匹配状态
                if ("rec".equals(direction)) {
                    accountBankNumberProp = "payeracctbank.bankaccountnumber";
                    accountBankProperty = "payeeacctbank";
                    tBillFilter.and("relateotherflow", "=", "1")
                            .and("matchflag", "in", Arrays.asList(AutoMatchFlagEnum.NONE.getValue(), AutoMatchFlagEnum.SOME.getValue()))
                            .and("unmatchamountrec", "!=", 0);
                } else {
                    accountBankNumberProp = "payeebanknum";
                    QFilter matchFlagFilter = new QFilter("relateotherflow", "=", "1")
                            .and("matchflag", "in", Arrays.asList(AutoMatchFlagEnum.NONE.getValue(), AutoMatchFlagEnum.SOME.getValue()));
                    matchFlagFilter.or(new QFilter("relateotherflow", "=", "0").and("matchflag", "=", AutoMatchFlagEnum.NONE.getValue()));
                    tBillFilter.and(matchFlagFilter);
                    tBillFilter.and(new QFilter("matchamountpay", "!=", "actpayamt",true));
                }
            } else {
                tBillFilter.and("matchflag", "in", Arrays.asList(AutoMatchFlagEnum.NONE.getValue(), AutoMatchFlagEnum.SOME.getValue()));
            }
        } else if (MatchBizTypeEnum.AGENTPAY == biztype) {
            tBillFilter = new QFilter("billstatus", "not in", Arrays.asList(BillStatusEnum.CHARGEBANK.getValue(), BillStatusEnum.DEAD.getValue()));
            //账号
            accountBankProperty = "payeracctbank";
            //日期：使用银行日期过滤
            bizDateProperty = "bizdate";
            // Automatic agent-pay matching takes only bills with ismatchbyhead 0. With entryMatch,
            // the head may be NONE or SOME but an entry must still be NONE. Without it, the head
            // itself must be NONE.
            if (isAutoMatch) {
//			      代发代扣拆分匹配新增判断 代发代扣主体是否为拆分，如果为拆分是 只处理拆分条件的单据
                tBillFilter.and("ismatchbyhead", "=", "0");
                if (entryMatch) {
                    tBillFilter.and("matchflag", "in", Arrays.asList(AutoMatchFlagEnum.NONE.getValue(), AutoMatchFlagEnum.SOME.getValue()))
                            .and("entry.entrymatchflag", "=", AutoMatchFlagEnum.NONE.getValue());
                } else {
                    tBillFilter.and("matchflag", "=", AutoMatchFlagEnum.NONE.getValue());
                }
            } else {
                tBillFilter.and("matchflag", "in", Arrays.asList(AutoMatchFlagEnum.NONE.getValue(), AutoMatchFlagEnum.SOME.getValue()));
            }
        } else if(MatchBizTypeEnum.TRANSUP == biztype || MatchBizTypeEnum.TRANSDOWN == biztype){
            // Transfer bills must have a status other than S, normal entries whose match result is
            // empty or 0, and a head flag of NONE or SOME. Automatic matching also requires
            // ismatchbyhead 0 and an unmatched entry. The date comes from transbilldate.
            tBillFilter = new QFilter("billstatus", "!=", "S").and("entrys.state","=","normal").
                    and(QFilter.isNull("entrys.matchresult").or("entrys.matchresult","=","0")).
                    and("matchflag", "in", Arrays.asList(AutoMatchFlagEnum.NONE.getValue(), AutoMatchFlagEnum.SOME.getValue()));
            //账号
            accountBankProperty = "accountbank";
            //日期：使用银行日期过滤
            bizDateProperty = "transbilldate";
            if (isAutoMatch) {
                tBillFilter.and("ismatchbyhead", "=", "0").
                        and("entrys.entrymatchflag", "=", AutoMatchFlagEnum.NONE.getValue());
            }
        } else if (MatchBizTypeEnum.TRANSHANDLE == biztype) {
            // Hand-over bills must not have paid status C and must be unmatched. No direction or
            // automatic-mode distinction applies to them.
            tBillFilter = new QFilter("paidstatus","!=","C").and("matchflag","=", AutoMatchFlagEnum.NONE.getValue());
            //账号
            accountBankProperty = "agentpayeraccount";
            //日期：使用银行日期过滤
            bizDateProperty = "bizdate";
        } else if (MatchBizTypeEnum.EXCHANGE == biztype) {
            // Exchange bills use the buy side for direction rec and the sell side otherwise, both
            // for the flag and for the account property.
            tBillFilter =
                new QFilter("rec".equals(direction) ? "buymatchflag" : "sellmatchflag", "in", Arrays.asList(AutoMatchFlagEnum.NONE.getValue(), AutoMatchFlagEnum.SOME.getValue()));
            //账号
            accountBankProperty = "rec".equals(direction) ? "buyingaccount" : "sellingaccount";
            //日期：使用银行日期过滤
            bizDateProperty = "bizdate";
        }

        if (tBillFilter != null) {
            if (accountIdSet != null && !accountIdSet.isEmpty()) {
                tBillFilter.and(new QFilter(accountBankProperty, "in", accountIdSet));
            }
            if (enableDate != null) {
                tBillFilter.and(new QFilter(bizDateProperty, ">=", enableDate));
            }
            // Counterpart number and currency conditions apply only to receipt bills matched in
            // the pay direction, or payment bills matched in the rec direction. The method also
            // looks up bankaccountnumber from am_accountbank rows whose
            // virtualentity.virtualaccount is in oppBankBumberSet, and a bill matches if its
            // counterpart number is either a given number or one of those. Example: given V, where
            // an account R lists V in that field, both V and R are accepted.
            if ((MatchBizTypeEnum.REC == biztype && "pay".equals(direction))
                    || (MatchBizTypeEnum.PAY == biztype && "rec".equals(direction))) {
                if (EmptyUtil.isNoEmpty(oppBankBumberSet)) {
                    QFilter acctBnakFilter = new QFilter("virtualentity.virtualaccount", "in", oppBankBumberSet);
                    DynamicObjectCollection acctBanks =
                        QueryServiceHelper.query("am_accountbank", "bankaccountnumber", new QFilter[] {acctBnakFilter});
                    Set<String> acctBankNumberSet = acctBanks.stream().map(o -> o.getString("bankaccountnumber")).collect(Collectors.toSet());

                    QFilter filter = new QFilter(accountBankNumberProp, "in", oppBankBumberSet);
                    if (EmptyUtil.isNoEmpty(acctBankNumberSet)) {
                        tBillFilter.and(filter.or(new QFilter(accountBankNumberProp, "in", acctBankNumberSet)));
                    } else {
                        tBillFilter.and(filter);
                    }

                }
                if (EmptyUtil.isNoEmpty(currencyIdSet)) {
                    tBillFilter.and(new QFilter(currencyProp, "in", currencyIdSet));
                }
            }
        }
        return tBillFilter;
    }

    /**
     * 初始化单据匹配过滤条件，公共条件主要包过：账号 、启用日期
     * @param biztype：业务类别
     * @param isAutoMatch：是否自动匹配：true：自动匹配，生成底层交易明细也回到该方法，false：反向操作（取消匹配、执行关联、退回所属）。
     * @param accountIdSet：账号ID子弹
     * @param enableDate：启用日期
     * @return：返回一个单据匹配的过滤条件
     */
    public static QFilter getBillFilter(MatchBizTypeEnum biztype, boolean isAutoMatch, Set<Object> accountIdSet, Date enableDate) {
        // Short form with no counterpart numbers, currencies or direction. With a null direction
        // the cross-direction block never applies.
        return getBillFilter(biztype, isAutoMatch, accountIdSet, null, null, enableDate, null);
    }

    /**
     * 设置所关联的对账单/流水的表体信息
     * @param transdetail
     * @param recedbilltype
     * @param recedbillnumber
     * @param recedbillid
     * @param recedbillentryid
     * @param amttype
     * @param amount
     */
    public static void setRecedBillEntry(DynamicObject transdetail, String recedbilltype, String recedbillnumber,
        Long recedbillid, Long recedbillentryid, String amttype, BigDecimal amount) {
        // Writes a link row with a single space as both the operation number and the direction.
        setRecedBillEntry(transdetail, recedbilltype, recedbillnumber, recedbillid, recedbillentryid, amttype, amount, " ", " ");
    }

    /**
     * 设置所关联的对账单/流水的表体信息
     * @param transdetail
     * @param recedbilltype
     * @param recedbillnumber
     * @param recedbillid
     * @param recedbillentryid
     * @param amttype
     * @param amount
     */
    public static void setRecedBillEntry(DynamicObject transdetail, String recedbilltype, String recedbillnumber,
        Long recedbillid, Long recedbillentryid, String amttype, BigDecimal amount, String thisOpNumber,
        String direction) {
        // If the entity type has no recedbillentry property, a new collection is created and set
        // on the object so the rest of the method can add to it. When the property exists, new
        // rows are appended to the existing ones.
        if (!transdetail.getDataEntityType().getProperties().stream().anyMatch(o -> "recedbillentry".equals(o.getName()))) {
            DynamicObjectCollection entry = new DynamicObjectCollection(transdetail.getDynamicObjectType(), "recedbillentry");
            transdetail.set("recedbillentry", entry);
        }
        DynamicObjectCollection tRecedBillEntry = transdetail.getDynamicObjectCollection("recedbillentry");
        // Each call appends one row, so two calls with the same ids give two rows. The entry id is
        // stored only when it is non-null and non-zero, and the amount type only when it is not
        // blank.
        DynamicObject entry = tRecedBillEntry.addNew();
        entry.set("e_opnumber", thisOpNumber);
        entry.set("e_recedbilltype", recedbilltype);
        entry.set("e_recedbillnumber", recedbillnumber);
        entry.set("e_recedbillid", recedbillid);
        entry.set("e_amount", amount);
        entry.set("e_direction", direction);
        if (recedbillentryid != null && Long.compare(recedbillentryid, 0L) != 0) {
            entry.set("e_recedbillentryid", recedbillentryid);
        }
        if (amttype != null && amttype.trim().length() > 0) {
            entry.set("e_amttype", amttype);
        }
    }

    /**
     * 删除所关联的对账单/流水的表体信息，删除所关联的所有单据信息
     * @param transdetail
     */
    public static void deleteRecedBillEntry(DynamicObject transdetail) {
        // Removes every link row. No save is made here.
        transdetail.getDynamicObjectCollection("recedbillentry").clear();
    }

    /**
     * 删除所关联的对账单/流水的表体信息，删除与指定关联单据id的所有关联信息
     * @param transdetail
     * @param recedbillid
     */
    public static void deleteRecedBillEntry(DynamicObject transdetail, Long recedbillid) {
        // Removes the rows whose e_recedbillid equals recedbillid. recedbillid is unboxed in the
        // compare, so a null id throws when any row exists.
        transdetail.getDynamicObjectCollection("recedbillentry").removeIf(o -> Long.compare(o.getLong("e_recedbillid"), recedbillid) == 0);
    }

    /**
     * 删除所关联的对账单/流水的表体信息，删除与指定关联单据号的所有关联信息
     * @param transdetail
     * @param recedbillnumber
     */
    public static void deleteRecedBillEntry(DynamicObject transdetail, String recedbillnumber) {
        // A null number removes nothing.
        transdetail.getDynamicObjectCollection("recedbillentry")
            .removeIf(o -> recedbillnumber != null && recedbillnumber.equals(o.getString("e_recedbillnumber")));
    }

    /**
     * 删除所关联的对账单/流水的表体信息
     * @param transdetail
     * @param recedbillid
     * @param recedbillentryid
     */
    public static void deleteRecedBillEntry(DynamicObject transdetail, Long recedbillid, Long recedbillentryid) {
        // Removes only rows that match both the bill id and the entry id. A null entry id removes
        // nothing, while a null bill id throws during the compare.
        transdetail.getDynamicObjectCollection("recedbillentry").removeIf(
            o -> Long.compare(o.getLong("e_recedbillid"), recedbillid) == 0
                && recedbillentryid != null && Long.compare(o.getLong("e_recedbillentryid"), recedbillentryid) == 0);
    }

    /**
     * 删除所关联的对账单/流水的表体信息
     * @param transdetail
     * @param recedbillid
     * @param amttype：删除，关联所有来源单据id，指定金额类型的数据
     */
    public static void deleteRecedBillEntry(DynamicObject transdetail, Long recedbillid, String amttype) {
        // Removes the rows of the given bill that carry the given amount type. A null type removes
        // nothing.
        transdetail.getDynamicObjectCollection("recedbillentry").removeIf(o -> Long.compare(o.getLong("e_recedbillid"), recedbillid) == 0
            && amttype != null && amttype.equals(o.getString("e_amttype")));
    }

    public static List<DynamicObject> getRecedBillEntry(DynamicObject transdetail, Long recedbillid) {
        // Returns all link rows of the given bill id in row order; the list may be empty.
        return transdetail.getDynamicObjectCollection("recedbillentry").stream()
            .filter(o -> Long.compare(o.getLong("e_recedbillid"), recedbillid) == 0).collect(Collectors.toList());
    }

    public static List<DynamicObject> getRecedBillEntry(DynamicObject transdetail, String recedbillnumber) {
        return transdetail.getDynamicObjectCollection("recedbillentry").stream()
            .filter(o -> recedbillnumber != null && recedbillnumber.equals(o.getString("e_recedbillnumber")))
            .collect(Collectors.toList());
    }

    public static DynamicObject getRecedBillEntry(DynamicObject transdetail, Long recedbillid, Long recedbillentryid) {
        // Returns the first row that matches both ids. When none matches, get() throws
        // NoSuchElementException rather than returning null, so callers must be sure such a row
        // exists.
        return transdetail.getDynamicObjectCollection("recedbillentry").stream()
            .filter(o -> Long.compare(o.getLong("e_recedbillid"), recedbillid) == 0
                && recedbillentryid != null && Long.compare(o.getLong("e_recedbillentryid"), recedbillentryid) == 0)
            .findFirst().get();
    }

    public static DynamicObject getRecedBillEntry(DynamicObject transdetail, Long recedbillid, String amttype) {
        // Same rule as above: the first row with this bill id and amount type, and an exception
        // when there is none.
        return transdetail.getDynamicObjectCollection("recedbillentry").stream()
            .filter(o -> Long.compare(o.getLong("e_recedbillid"), recedbillid) == 0 && amttype != null
                && amttype.equals(o.getString("e_amttype")))
            .findFirst().get();
    }

    /**
     * Copies a getMatchAmount result onto businessBill using the property names given; a null
     * result changes nothing. The message is written only when its key is present and a non-blank
     * message property is named.
     */
    public static void initMatchAmount(DynamicObject businessBill, Map<String, Object> tMatchResult, String matchAmountProp,
        String unMatchAmountProp, String matchFlagProp, String matchFlagMsgProp) {
        if (tMatchResult != null) {
            businessBill.set(matchAmountProp, tMatchResult.get(MATCH_AMT));
            businessBill.set(unMatchAmountProp, tMatchResult.get(UN_MATCH_AMT));
            businessBill.set(matchFlagProp, tMatchResult.get(MATCH_FLAG));
            if (tMatchResult.containsKey(MATCH_FLAG_MSG) && matchFlagMsgProp != null && matchFlagMsgProp.trim().length() > 0) {
                businessBill.set(matchFlagMsgProp, tMatchResult.get(MATCH_FLAG_MSG));
            }

            // For cas_paybill bills of type cas_paybill_cash_BT_S, the computed flag is replaced.
            // Cash-in bills that relate to other flows become ALL when EmptyUtil finds
            // unmatchamountrec empty, and NONE otherwise. Cash-out bills get the same rule on
            // unmatchamountpay, whether or not they relate to other flows. The overwrite goes to
            // matchFlagProp, whichever flag property the caller passed.
            String entityName = businessBill.getDataEntityType().getName();
            if ("cas_paybill".equals(entityName)) {
                DynamicObject billType = businessBill.getDynamicObject("billtype");
                String businessType = businessBill.getString("businesstype");
                boolean relateOtherFlow = businessBill.getBoolean("relateotherflow");
                // 付款单的现金收入，需要关联收款，默认匹配结果为即未关联时应为全匹配
                boolean isCashIn = "cas_paybill_cash_BT_S".equals(billType.getString("number")) && "cashin".equals(businessType);
                if (isCashIn && relateOtherFlow) {
                    if (EmptyUtil.isEmpty(businessBill.getBigDecimal("unmatchamountrec"))) {
                        businessBill.set(matchFlagProp, AutoMatchFlagEnum.ALL.getValue());
                    } else {
                        businessBill.set(matchFlagProp, AutoMatchFlagEnum.NONE.getValue());
                    }
                }
                // 对于付款单的现金支出，需要关联付款，默认匹配结果为即未关联时应为全匹配
                boolean isCashOut = "cas_paybill_cash_BT_S".equals(billType.getString("number")) && "cashout".equals(businessType);
                if (isCashOut) {
                    if (EmptyUtil.isEmpty(businessBill.getBigDecimal("unmatchamountpay"))) {
                        businessBill.set(matchFlagProp, AutoMatchFlagEnum.ALL.getValue());
                    } else {
                        businessBill.set(matchFlagProp, AutoMatchFlagEnum.NONE.getValue());
                    }
                }
            }

        }
    }

    /**
     * 获取关联单据编号
     * @param infos
     * @return
     */
    public static List<String> getRecedBillNumber(DynamicObjectCollection infos) {
        return getRecedBillNumber(infos.stream());
    }

    /**
     * 获取关联单据编号
     * @param infos
     * @return
     */
    public static List<String> getRecedBillNumber(DynamicObject[] infos) {
        return getRecedBillNumber(Arrays.stream(infos));
    }

    /**
     * Collects the e_recedbillnumber values of all link rows of all objects. Empty values and
     * duplicates are dropped, and first-seen order is kept.
     */
    private static List<String> getRecedBillNumber(Stream<DynamicObject> infos) {
        return infos.map(o -> o.getDynamicObjectCollection("recedbillentry"))
            .flatMap(o -> o.stream().map(p -> p.getString("e_recedbillnumber")))
            .filter(o -> EmptyUtil.isNoEmpty(o))
            .distinct()
            .collect(Collectors.toList());
    }

    /**
     * 获取关联单据编号分录字段信息
     * @return
     */
    public static List<String> getMatchFieldKeys() {
        // Property paths for the link entry and its fields, in a fixed order. The string form
        // joins them with commas for use as a selection list.
        return Arrays.asList("recedbillentry",
            "recedbillentry.e_recedbilltype", "recedbillentry.e_recedbillnumber", "recedbillentry.e_recedbillid",
            "recedbillentry.e_recedbillentryid", "recedbillentry.e_amttype", "recedbillentry.e_amount",
            "recedbillentry.e_opnumber", "recedbillentry.e_direction");
    }

    /**
     * 获取关联单据编号分录字段信息
     * @return
     */
    public static String getMatchFieldStringKeys() {
        return String.join(",", getMatchFieldKeys());
    }

    /**
     * 加锁、解锁单据
     * @param isLock：true：加锁，false：解锁
     * @param billType：单据类型
     * @param idList：单据id
     * @return：是否锁定或解锁成功
     */
    private static boolean releaseOrLockBills(boolean isLock, String billType, List<String> idList) {
        // Locks or releases the ids of one bill type in a single batch under the mutex key
        // releaseOrLockBills. Each failed id is logged on its own line. Returns true only when no
        // id reported FALSE.
        Map<String, Boolean> request;
        if (isLock) {
            request = MutexServiceHelper.batchRequest(idList, billType, "releaseOrLockBills");
        } else {
            request = MutexServiceHelper.batchRelease(idList, billType, "releaseOrLockBills");
        }
        if (request.containsValue(Boolean.FALSE)) {
            logger.info("=================数据" + (isLock ? "锁定" : "解锁") + "异常");
            request.entrySet().stream().filter(o -> !o.getValue())
                    .forEach(o -> logger.info("=================数据类型" + billType + "，ID：" + o.getKey()));
        }
        return !request.containsValue(Boolean.FALSE);
    }

    /**
     * 加锁、解锁单据
     * @param isLock：是，加锁，否，解锁，
     * @param billMap
     * @return
     */
    public static boolean releaseOrLockBills(boolean isLock, Map<String, List<String>> billMap) {
        // Calls the per-type method for each type with a non-empty id list and returns false if
        // any type failed. It does not stop at the first failure, so later types are still locked
        // or released. An empty map returns true.
        Map<String, Boolean> result = new HashMap<>(billMap.size());

        for (Map.Entry<String, List<String>> billEntry : billMap.entrySet()) {
            if (billEntry.getValue() != null && billEntry.getValue().size() > 0) {
                result.put(billEntry.getKey(), releaseOrLockBills(isLock, billEntry.getKey(), billEntry.getValue()));
            }
        }
        return !result.values().contains(Boolean.FALSE);
    }

    /**
     * 加锁、解锁单据
     * @param isLock：true：加锁，false：解锁
     * @param details：交易明细记录
     * @param busnessBillArrays：需要加锁或解锁的所有单据
     * @return：true：加锁或解锁成功，false：加锁或解锁失败
     */
    public static boolean releaseOrLockBills(boolean isLock, DynamicObject[] details, DynamicObject[]... busnessBillArrays) {
        // Groups ids by entity name, taken from the first object of each array, so each array must
        // hold a single entity type. details are added first, and business arrays of a type
        // already seen are appended to its list; for example, two cas_paybill arrays of 2 and 3
        // bills give one list of 5. When nothing is given, true is returned without any lock call.
        Map<String, List<String>> billMap = new HashMap<>(2);

        if (details != null && details.length > 0) {
            billMap.put(details[0].getDataEntityType().getName(),
                    Arrays.stream(details).map(o1 -> o1.getString("id")).collect(Collectors.toList()));
        }

        if (busnessBillArrays != null && busnessBillArrays.length > 0) {
            for (DynamicObject[] busnessBills : busnessBillArrays) {
                if (busnessBills != null && busnessBills.length >= 1) {
                    String tBillType = busnessBills[0].getDataEntityType().getName();
                    if (billMap.containsKey(tBillType)) {
                        List<String> tBillIdList = billMap.get(tBillType);
                        tBillIdList.addAll(Arrays.stream(busnessBills).map(o1 -> o1.getString("id")).collect(Collectors.toList()));
                        billMap.put(tBillType, tBillIdList);
                    } else {
                        billMap.put(tBillType,
                                Arrays.stream(busnessBills).map(o1 -> o1.getString("id")).collect(Collectors.toList()));
                    }
                }
            }
        }

        if (billMap.size() > 0) {
            return releaseOrLockBills(isLock, billMap);
        }

        return true;
    }

    /**
     * Decides whether a bill can be reset when matches are cancelled; a null id list allows it.
     * Otherwise it finds the bei_transdetail_cas records whose link rows point to this bill type
     * and id with receredtype in "1", and removes the ones being cancelled. The reset is allowed
     * only when none remain. Example: links from details 1, 2 and 3 with 1 and 2 cancelled leave
     * 3, so the bill keeps its matched state.
     */
    private static boolean checkCancelMatchToInit(List<Long> transDetailIds, String recedBillType, Long recedBillId) {
        if (transDetailIds == null) {
            return true;
        }
        QFilter tQFilter = new QFilter("recedbillentry.e_recedbillid", "=", recedBillId);
        tQFilter.and("recedbillentry.e_recedbilltype", "=", recedBillType);
        tQFilter.and("receredtype", "in", "1");
        DynamicObjectCollection collection = QueryServiceHelper.query("bei_transdetail_cas", "id", tQFilter.toArray());
        Set<Long> idList = collection.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
        idList.removeAll(new HashSet<Long>(transDetailIds));
        return idList.isEmpty();
    }

    /**
     * 取消匹配时初始化相关匹配字段
     * @param transDetailIds 取消匹配的流水id
     * @param businessBill:取消匹配的业务单据，支持付款、收款、代发代扣
     */
    public static void initMatchAmountInCancelMatch(List<Long> transDetailIds, DynamicObject businessBill) {
        // Returns early unless every other link to the bill is being cancelled and the bill type
        // has a known field map. Only bills flagged ALL are reset: getMatchAmount is called with
        // zero amount and zero matched on the bill total, which clears the matched amount.
        // Example: a total of 100 gives matched 0, unmatched 100 and NONE, while a zero total
        // gives ALL.
        String recedBillType = businessBill.getDataEntityType().getName();
        Long recedBillId = businessBill.getLong("id");
        Map<String, Map<String, String>> tBillFieldMap = getBillFieldMap(recedBillType);

        if (!checkCancelMatchToInit(transDetailIds, recedBillType, recedBillId) || tBillFieldMap == null || tBillFieldMap.isEmpty()) {
            return;
        }

        // Receipt and payment bills are reset once per field group, each group using its own
        // amount fields. The result also passes through the cash-bill override in initMatchAmount.
        if (Arrays.asList("cas_paybill", "cas_recbill").contains(recedBillType)) {
            if (AutoMatchFlagEnum.ALL.getValue().equals(businessBill.getString("matchflag"))) {
                tBillFieldMap.entrySet().forEach(o -> {
                    Map<String, String> tFieldMap = o.getValue();
                    Map<String, Object> tMatchResult =
                        getMatchAmount(BigDecimal.ZERO, BigDecimal.ZERO, businessBill.getBigDecimal(tFieldMap.get(MATCH_AMT))
                            .add(businessBill.getBigDecimal(tFieldMap.get(UN_MATCH_AMT))));
                    initMatchAmount(businessBill, tMatchResult, tFieldMap.get(MATCH_AMT), tFieldMap.get(UN_MATCH_AMT),
                        tFieldMap.get(MATCH_FLAG), tFieldMap.get(MATCH_FLAG_MSG));
                });
            }
        } else if ("cas_agentpaybill".equals(recedBillType)) {
            // Agent-pay bills are checked on the head flag. When it is ALL, the head is reset, and
            // then every entry row is reset the same way using the entry field names.
            Map<String, String> tFieldMap = tBillFieldMap.get("head");
            if (AutoMatchFlagEnum.ALL.getValue().equals(businessBill.getString(tFieldMap.get(MATCH_FLAG)))) {
                Map<String, Object> tMatchResult =
                    getMatchAmount(BigDecimal.ZERO, BigDecimal.ZERO, businessBill.getBigDecimal(tFieldMap.get(MATCH_AMT))
                        .add(businessBill.getBigDecimal(tFieldMap.get(UN_MATCH_AMT))));
                initMatchAmount(businessBill, tMatchResult, tFieldMap.get(MATCH_AMT), tFieldMap.get(UN_MATCH_AMT), tFieldMap.get(MATCH_FLAG),
                    tFieldMap.get(MATCH_FLAG_MSG));
                Map<String, String> tentryFieldMap = tBillFieldMap.get("entry");
                businessBill.getDynamicObjectCollection("entry").forEach(o -> {
                    Map<String, Object> tMatchEntryResult =
                        getMatchAmount(BigDecimal.ZERO, BigDecimal.ZERO, o.getBigDecimal(tentryFieldMap.get(MATCH_AMT))
                            .add(o.getBigDecimal(tentryFieldMap.get(UN_MATCH_AMT))));
                    initMatchAmount(o, tMatchEntryResult, tentryFieldMap.get(MATCH_AMT), tentryFieldMap.get(UN_MATCH_AMT),
                        tentryFieldMap.get(MATCH_FLAG), tentryFieldMap.get(MATCH_FLAG_MSG));
                });
            }
        }
    }

    /**
     * 获取单据相关字段
     * @param billtype：单据类型
     * @return
     */
    public static List<String> getBillFieldList(String billtype) {
        // Lists every distinct property named in the bill's field map. It adds matchflag for
        // exchange bills and relateotherflow for receipt and payment bills, for use when loading
        // those bills. An unknown bill type yields an empty list.
        Map<String, Map<String, String>> billFieldMap = getBillFieldMap(billtype);

        List<String> collect = billFieldMap.entrySet().stream().map(o -> o.getValue().entrySet()).flatMap(o -> o.stream())
                .map(o -> o.getValue()).distinct().collect(Collectors.toList());
        if ("cas_exchangebill".equals(billtype)) {
            collect.add("matchflag");
        } else if ("cas_paybill".equals(billtype) || "cas_recbill".equals(billtype)) {
            collect.add("relateotherflow");
        }
        return collect;
    }

    private static Map<String, Map<String, String>> getBillFieldMap(String billtype) {
        // Maps each group key to its role-to-property map for a bill type. Receipt and payment
        // bills both use groups keyed bei_intelpay and bei_intelrec, which share the matchflag
        // property. Agent-pay and transfer bills have a head group and an entry group, and
        // exchange bills have buy, sell and fee groups. An unknown type gives an empty map.
        Map<String, Map<String, String>> result = new HashMap<>(1);
        switch (billtype) {
            case "cas_paybill":
                result.putAll(getFieldMap("bei_intelpay", "matchamountpay", "unmatchamountpay", "matchflag", "matchflagmsg"));
                result.putAll(getFieldMap("bei_intelrec", "matchamountrec", "unmatchamountrec", "matchflag", "matchflagmsg"));
                break;
            case "cas_recbill":
                result.putAll(getFieldMap("bei_intelrec", "matchamountrec", "unmatchamountrec", "matchflag", "matchflagmsg"));
                result.putAll(getFieldMap("bei_intelpay", "matchamountpay", "unmatchamountpay", "matchflag", "matchflagmsg"));
                break;
            case "cas_agentpaybill":
                result.putAll(getFieldMap("entry", "entrymatchamount", "entryunmatchamount", "entrymatchflag", "entrymatcherrmsg"));
                result.putAll(getFieldMap("head", "matchamount", "unmatchamount", "matchflag", "matcherrmsg"));
                break;
            case "fca_transupbill":
            case "fca_transdownbill":
                result.putAll(getFieldMap("entrys", "entrymatchamount", "entryunmatchamount", "entrymatchflag", "entrymatcherrmsg"));
                result.putAll(getFieldMap("head", "matchamount", "unmatchamount", "matchflag", "matcherrmsg"));
                break;
            case "ifm_transhandlebill":
                result.putAll(getFieldMap("bei_intelpay", "matchamountpay", "unmatchamountpay", "matchflag", "matchflagmsg"));
                break;
            case "cas_exchangebill":
                result.putAll(getFieldMap("buy", "buymatchamount", "buyunmatchamount", "buymatchflag", "buymatchflagmsg"));
                result.putAll(getFieldMap("sell", "sellmatchamount", "sellunmatchamount", "sellmatchflag", "sellmatchflagmsg"));
                result.putAll(getFieldMap("fee", "feematchamount", "feeunmatchamount", "feematchflag", "feematchflagmsg"));
                break;
            default:
                break;
        }
        return result;
    }

    private static Map<String, Map<String, String>> getFieldMap(String headProp, String matchAmountProp, String unMatchAmountProp,
                                                                String matchFlagProp, String matchFlagMsgProp) {
        // Builds a map with a single group. Null or blank property names are left out, so that
        // role key is absent rather than mapped to a blank name. The group key is trimmed, and a
        // null key is stored as an empty string.
        Map<String, String> fieldMap = new HashMap<>(4);
        if (matchAmountProp != null && matchAmountProp.trim().length() > 0) {
            fieldMap.put(MATCH_AMT, matchAmountProp);
        }
        if (unMatchAmountProp != null && unMatchAmountProp.trim().length() > 0) {
            fieldMap.put(UN_MATCH_AMT, unMatchAmountProp);
        }
        if (matchFlagProp != null && matchFlagProp.trim().length() > 0) {
            fieldMap.put(MATCH_FLAG, matchFlagProp);
        }
        if (matchFlagMsgProp != null && matchFlagMsgProp.trim().length() > 0) {
            fieldMap.put(MATCH_FLAG_MSG, matchFlagMsgProp);
        }

        Map<String, Map<String, String>> resultMap = new HashMap<>(1);
        resultMap.put(headProp != null ? headProp.trim() : "", fieldMap);
        return resultMap;
    }
}
