/*
 * Computes automatic matches between pending bank transaction details and business bills of one
 * type, per company, using enabled cas_smartmatch rules. autoMatchCal drives the flow.
 * getMatchDataList loads the rules and picks each company's rules, then queries candidate detail
 * and bill ids. It then loads all details and all bills in one query each and hands them out to
 * per-company CompanyMatchData objects. calForThread turns each CompanyMatchData into flat maps
 * and CompareRuleGroup objects through transCalMatchDate, then runs CompareEngine with
 * SmartRecCompareStrategy. Rule rows are shared: addMatchPlanDefCondition rewrites their
 * match-plan JSON in place before the plans are parsed, and the field sets gathered while querying
 * decide which keys every map carries.
 */
package kd.tmc.bei.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.compare.SmartRecCompareStrategy;
import kd.tmc.bei.common.helper.AmountHelper;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fbp.common.compare.CompareEngine;
import kd.tmc.fbp.common.compare.data.CompareRule;
import kd.tmc.fbp.common.compare.data.CompareRuleGroup;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.dao.CalMatchData;
import kd.tmc.fbp.common.dao.SmartMatch;
import kd.tmc.fbp.common.enums.MatchBizTypeEnum;
import kd.tmc.fbp.common.enums.MatchPlanEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds no mutable static state; the only static fields are the logger and the fixed rule column
 * list.
 */
public class AutoMatchCalMultiHelper {

    private static final Log logger = LogFactory.getLog(AutoMatchCalMultiHelper.class);
    /**
     * Columns read from cas_smartmatch by getSmartMatchDOC: the same selection getMatchDataList
     * uses for rules, plus org_entry.u_org. The code treats each returned row as one rule entry
     * and reads its entryentity.* values per row.
     */
    private static final String[] staticMatchField;

    static {
        staticMatchField = new String[]{
                "id",
                "bizcondition",
                "range_bizcondition_real",
                "range_bizcondition_real_TAG",
                "bizdateprop",
                "entrybizdateprop",
                "enabledate",
                "entryentity.id",
                "entryentity.seq",
                "entryentity.e_rulesname",
                "entryentity.e_matchplan_real_TAG",
                "entryentity.detailcondition_real_TAG",
                "org_entry.u_org",
                "entryentity.bizcondition_real_TAG",
                "entryentity.e_multiplematch",
                "entryentity.e_isenable",
                "entryentity.e_matchbyentry",
                "entryentity.e_matchrel"};
    }

    /**
     * 智能匹配计算
     * @param companyPKs  组织ID
     * @param tdIdMap 按组织分组的待匹配交易明细主键
     * @param biztype 业务类型
     * @param direction 业务单据收付方向：'rec'：收款  、‘pay’：付款
     * @return 各组织的匹配结果
     */
    public static List<Pair<Object, List<CompareResult>>> autoMatchCal(Set<Object> companyPKs,Map<Object, List<Object>> tdIdMap, MatchBizTypeEnum biztype, String direction){
        // 对每一个组织进行单独计算
        List<CompanyMatchData> companyMatchDataList = getMatchDataList(companyPKs,tdIdMap, biztype, direction);
        logger.info("wtpc-companyMatchDataList-size:{}", companyMatchDataList.size());
        List<Pair<Object, List<CompareResult>>> resultList = new ArrayList<>(companyMatchDataList.size());
        // 将返回结果处理
        logger.info("wtpc-dataList-size:{}", companyMatchDataList.size());
        // Date field names of the detail entity are looked up once and shared by every company's
        // calculation, since transCalMatchDate needs them for each detail row.
        Set<String> detailDateFields = getFieldsByType("bei_transdetail_cas", "date");
        for (CompanyMatchData matchData : companyMatchDataList) {
            // 业务单据数据源数据
            List<DynamicObject> bizBillDy = matchData.getBizBillDCs();
            logger.info("wtpc-参与匹配业务单据id:{}", bizBillDy.size());
            // Runs the match for one company on the current thread. A null result means the
            // company had no details, no rules or no candidate bills, and it is dropped, so the
            // returned list can be shorter than companyPKs.
            Pair<Object, List<CompareResult>> result = calForThread(matchData, detailDateFields);
            if (result != null) {
                resultList.add(result);
            }
        }
        return resultList;
    }

    /**
     * 智能匹配计算，不区分收付方向
     * @param companyPKs  组织ID
     * @param tdIdMap 按组织分组的待匹配交易明细主键
     * @param biztype  业务类型
     * @return 各组织的匹配结果
     */
    public static List<Pair<Object, List<CompareResult>>> autoMatchCal(Set<Object> companyPKs,Map<Object, List<Object>> tdIdMap, MatchBizTypeEnum biztype) {
        // A null direction turns off direction filtering of rules and makes
        // addMatchPlanDefCondition return early. It also skips the synonym filter, and for
        // EXCHANGE bills it selects sellingbankcheckflag, because only "rec" selects the buying
        // flag.
        return autoMatchCal(companyPKs,tdIdMap,biztype,null);
    }

    /**
     * Builds one CompanyMatchData per entry of companyIds, in iteration order, in two passes. The
     * first pass only collects ids and field names per rule; the second loads every detail and
     * bill in a single query each and distributes them by company. The detailFields and bizFields
     * sets are shared by all companies and keep growing, so the final queries select the union of
     * fields needed by every company's rules.
     */
    private static List<CompanyMatchData> getMatchDataList(Set<Object> companyIds,Map<Object,List<Object>> tdIdMap, MatchBizTypeEnum bizType, String direction) {
        // 1.根据单据单据类型，获取业务单据实体
        String bizName = getBizName(bizType);
        // 2.获取自动匹配规则，并按照匹配规则组织不同进行分组
        // 2.1获取自动匹配规则的组织和智能匹配规则关系
        QFilter rulCommonFilter = getRulCommonFilter(bizType.getValue(),direction);
        String selectForRule = "id,bizcondition,range_bizcondition_real,range_bizcondition_real_TAG,bizdateprop,entrybizdateprop,enabledate,entryentity.id,entryentity.seq,entryentity.e_rulesname," +
                "entryentity.e_matchplan_real_TAG,entryentity.detailcondition_real_TAG," +
                "entryentity.bizcondition_real_TAG,entryentity.e_multiplematch,entryentity.e_isenable,entryentity.e_matchbyentry,entryentity.e_matchrel";

        String selectForCompany = "id,org_entry.u_org";
        // Each returned row is one rule entry with its header columns repeated. Ordering by
        // entryentity.seq keeps entries in their configured order inside each header's list in
        // ruleInfo.
        DynamicObjectCollection smartMatchRule = QueryServiceHelper.query("cas_smartmatch", selectForRule, new QFilter[]{rulCommonFilter},"entryentity.seq asc");
        Map<Long, List<DynamicObject>> ruleInfo = new HashMap<>();
        for (DynamicObject o : smartMatchRule) {
            Long smartMatchId = o.getLong("id");
            List<DynamicObject> temp = ruleInfo.get(smartMatchId);
            if (EmptyUtil.isEmpty(temp)) {
                temp = new ArrayList<>();
                temp.add(o);
                ruleInfo.put(smartMatchId, temp);
            } else {
                temp.add(o);
            }
        }
        // The second query maps rule headers to organisations. companyConfig is keyed by org id
        // and holds the header ids configured for that org; only headers present in ruleInfo are
        // queried.
        DynamicObjectCollection smartMatchCompany = QueryServiceHelper.query("cas_smartmatch", selectForCompany, new QFilter[]{new QFilter("id", "in", ruleInfo.keySet())});
        Map<Long, Set<Long>> companyConfig = new HashMap<>();
        for (DynamicObject o : smartMatchCompany) {
            Long smartMatchId = o.getLong("id");
            Long orgId = o.getLong("org_entry.u_org");
            Set<Long> temp = companyConfig.get(orgId);
            if (EmptyUtil.isEmpty(temp)) {
                temp = new HashSet<>();
                temp.add(smartMatchId);
                companyConfig.put(orgId, temp);
            } else {
                temp.add(smartMatchId);
            }
        }
        // 匹配规则生效日期
        Date enableDate = null;


        // 交易明细需要查询的字段
        Set<String> detailFields = Sets.newHashSetWithExpectedSize(10);
        // 业务表单需要查询的字段
        Set<String> bizFields = Sets.newHashSetWithExpectedSize(10);


        List<CompanyMatchData> companyMatchDataList = new ArrayList<>(10);
        // 存在按明细匹配的规则
        boolean matchByEntryHasAny = false;

        Set<Long> detailIds = new HashSet<>();
        Set<Long> bizBillIds = new HashSet<>();

        // index counts rule rows across all companies, not per company. Only the very first rule
        // row processed assigns enableDate unconditionally; after that the date can only move
        // earlier.
        int index=0;
        for (Object companyId : companyIds) {
            CompanyMatchData matchData = new CompanyMatchData();
            Set<Long> configIds = new HashSet<>();
            // A company with its own rules uses only those. Otherwise it falls back to rules
            // registered under org key 0. With neither, configIds stays empty and the company gets
            // no rules, so transCalMatchDate later returns null for it.
            if (companyConfig.containsKey((Long) companyId)) {
                configIds = companyConfig.get((Long) companyId);
            } else if (companyConfig.containsKey(0L)) {
                configIds = companyConfig.get(0L);
            }
            DynamicObjectCollection companyRules = new DynamicObjectCollection();
            for (Long o : configIds) {
                // Every id in configIds came from ruleInfo's keys, so the lookup always finds a
                // list. Rows are added by reference, so the same DynamicObject can sit in several
                // companies' collections and is changed for all of them.
                companyRules.addAll(ruleInfo.get(o));
            }
            // Rewrites the match plans before they are parsed below, so the added account and
            // currency fields also end up in detailFields and bizFields.
            addMatchPlanDefCondition(companyRules, bizType, direction);

            matchData.setBizName(bizName);
            matchData.setCompanyId(companyId);
            matchData.setSmartmatchDCs(companyRules);
            companyMatchDataList.add(matchData);

            // 条件不含表达式时才将其转换为查询过滤条件
            boolean detailNotExistExpression = Boolean.TRUE;
            // These flags are per company. Once one rule's condition is empty or holds an
            // expression, buildQFilters is not called again for that side, so later rules of the
            // same company query without a condition filter on that side.
            boolean bizNotExistExpression = Boolean.TRUE;

            // Entity metadata of both sides is needed to turn stored conditions into query
            // filters.
            MainEntityType dataType = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
            MainEntityType dataType_biz = EntityMetadataCache.getDataEntityType(bizName);

            for (DynamicObject smartmatchDC : companyRules) {

                Date enableDateDc = smartmatchDC.getDate("enabledate");
                // Example: rows with enable dates D1 and then D2, where D2 is earlier. The first
                // row sets D1 and the second replaces it with D2. A null date on a later row is
                // ignored, but if the first row's date is null, enableDate stays null and no
                // bizdate filter is applied for any company.
                if (index == 0 || (enableDate != null && enableDateDc != null && enableDate.after(enableDateDc))) {
                    enableDate = enableDateDc;
                }
                index++;

                String rangeBizCondition = smartmatchDC.getString("range_bizcondition_real_TAG");
                String bizDateProp = smartmatchDC.getString("bizdateprop");
                // 单据分录的业务日期字段
                String entryBizDateProp = smartmatchDC.getString("entrybizdateprop");
                String matchplan = smartmatchDC.getString("entryentity.e_matchplan_real_TAG");
                String detailCondition = smartmatchDC.getString("entryentity.detailcondition_real_TAG");
                String bizCondition = smartmatchDC.getString("entryentity.bizcondition_real_TAG");

                //是否按明细匹配
                boolean matchByEntry = smartmatchDC.getBoolean("entryentity.e_matchbyentry");
                matchByEntryHasAny = matchByEntryHasAny || matchByEntry;


                // 构建业务表单取值范围过滤条件
                buildNeedFields(bizFields, rangeBizCondition);
                // The header's business date property, and the entry date property when set, are
                // selected so the bills carry the dates the rules compare.
                bizFields.add(bizDateProp);
                if (EmptyUtil.isNoEmpty(entryBizDateProp)) {
                    bizFields.add(entryBizDateProp);
                }
                Set<QFilter> commBizQFs = new HashSet<>(10);
                // A range condition without an expression becomes a filter on this rule's bill
                // query. An expression or an empty range yields an empty set and no range filter.
                BuildFilterInfo rangeBizResult = buildQFilters(rangeBizCondition, dataType_biz);
                Set<QFilter> rangeBizQF = rangeBizResult.getFilterList();
                if (rangeBizQF.size() > 0) {
                    commBizQFs.addAll(rangeBizQF);
                }

                // 智能匹配核心过滤条件
                // 交易明细过滤条件
                Set<QFilter> companyDetailQFs = new HashSet<>(10);
                // 业务单据过滤条件
                Set<QFilter> companyBizQFs = new HashSet<>(10);

                // Only rules with a match plan add conditions and compared fields. A rule without
                // a plan still runs the detail and bill queries below, with no detail or bill
                // condition filters.
                if (!EmptyUtil.isEmpty(matchplan)) {
                    // The plan is a JSON array of SmartMatch items, each pairing a detail field
                    // with a bill field and a relation.
                    JSONArray matchplanArr = (JSONArray) JSONObject.parse(matchplan);
                    List<SmartMatch> smartMatches = matchplanArr.toJavaList(SmartMatch.class);
                    detailFields = buildNeedFields(detailFields, detailCondition);
                    bizFields = buildNeedFields(bizFields, bizCondition);

                    // Example: if rule 1 has a plain condition, its filter is used. If rule 2's
                    // condition contains an expression, the flag turns false, and rule 2 and every
                    // later rule of this company query details without a condition. Those rows are
                    // still checked against each rule's condition in memory by matchRule.
                    if (detailNotExistExpression) {
                        BuildFilterInfo result = buildQFilters(detailCondition, dataType);
                        detailNotExistExpression = result.getNotExistExpression();
                        if (detailNotExistExpression) {
                            Set<QFilter> detailQF = result.getFilterList();
                            if (detailQF.size() > 0) {
                                companyDetailQFs.addAll(detailQF);
                            }
                        } else {
                            // 条件为空或含表达式时，不按条件过滤交易明细
                            companyDetailQFs.clear();
                        }
                    }


                    if (bizNotExistExpression) {
                        BuildFilterInfo result = buildQFilters(bizCondition, dataType_biz);
                        bizNotExistExpression = result.getNotExistExpression();
                        if (bizNotExistExpression) {
                            Set<QFilter> bizQF = result.getFilterList();
                            if (bizQF.size() > 0) {
                                companyBizQFs.addAll(bizQF);
                            }
                        } else {
                            // 条件为空或含表达式时，不按条件过滤业务单据
                            companyBizQFs.clear();
                        }
                    }


                    // Both sides of every plan item must be loaded, so their field names, which
                    // may be dotted paths such as accountbank.bankaccountnumber, are added to the
                    // shared sets.
                    for (SmartMatch sm : smartMatches) {
                        detailFields.add(sm.getTransdetailfields());
                        bizFields.add(sm.getBizfields());
                    }
                }

                // Only details still in the Pending state are matched; the OR of this rule's
                // detail filters is ANDed on.
                QFilter qFilter = new QFilter("receredtype", "=", ReceredtypeEnum.Pending.getValue());
                QFilter detailQFilter = getFilterFromList(companyDetailQFs);
                qFilter.and(detailQFilter);

                // Details dated before the earliest enable date seen so far are excluded.
                if (enableDate != null) {
                    qFilter.and(new QFilter("bizdate", ">=", enableDate));
                }

                // 查询待匹配的交易明细
                DynamicObjectCollection transDetailColl = QueryServiceHelper.query("bei_transdetail_cas", "id,accountbank,oppbanknumber,currency", new QFilter[]{new QFilter("id", "in", tdIdMap.get(companyId)), qFilter});
                // Only ids from this company's own tdIdMap list can survive. The ids of all rules
                // and companies are unioned into detailIds for one later load.
                Set<Long> matchEntryDetails = transDetailColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                detailIds.addAll(matchEntryDetails);

                //将交易明细的银行账户、对方银行账号、币种都收集
                Set<Object> accountIdSet = transDetailColl.stream().filter(o2 -> (o2.get("accountbank") != null)).map(o2 -> o2.get("accountbank")).collect(Collectors.toSet());
                // The accounts, counterpart account numbers and currencies of the candidate
                // details are passed to AutoMatchHelper.getBillFilter, which builds the base
                // filter for this rule's bill query.
                Set<String> oppBankNumberSet = transDetailColl.stream().filter(o2 -> (o2.getString("oppbanknumber") != null)).map(o2 -> o2.getString("oppbanknumber")).collect(Collectors.toSet());
                Set<Object> currencySet = transDetailColl.stream().filter(o2 -> (o2.get("currency") != null)).map(o2 -> o2.get("currency")).collect(Collectors.toSet());

                // 根据配置的业务规则获取相应的业务单据
                Set<Long> matchEntryBizBillIds = getTargetBizBillIds(enableDate, bizType, companyBizQFs, commBizQFs, accountIdSet, oppBankNumberSet, currencySet, direction, matchByEntry);

                // Bill ids are unioned across rules and companies. Which company receives a bill
                // is decided later by the bill's organisation field.
                bizBillIds.addAll(matchEntryBizBillIds);
            }
            // 补充交易明细必需字段
            detailFields.add("id");
            // These detail fields are always needed: company for grouping, bizdate and createtime
            // for the __bizdate and __createtime keys, and accountbank for the use-organisation
            // lookup.
            detailFields.add("company");
            detailFields.add("bizdate");
            detailFields.add("createtime");
            detailFields.add("accountbank");
            detailFields.add("oppunit");
            detailFields.add("oppbanknumber");
            detailFields.add("currency");


            bizFields.add("id");
            bizFields.add("createtime");
            // Agent payment bills matched by entry need entry ids and the entry check flag. If
            // either amount field is requested, both are loaded, because getTargetBizBills writes
            // the decoded encrypted amount into entry.e_amount.
            if (MatchBizTypeEnum.AGENTPAY == bizType && matchByEntryHasAny) {
                bizFields.add("entry.id");
                if (bizFields.contains("entry.e_encryptamount") || bizFields.contains("entry.e_amount")) {
                    bizFields.add("entry.e_encryptamount");
                    bizFields.add("entry.e_amount");
                }
                bizFields.add("entry.e_bankcheckflag");
            }
            // Transfer bills are grouped by company and dated by transbilldate, so those fields
            // are added instead of bizdate and org.
            if (MatchBizTypeEnum.TRANSUP == bizType || MatchBizTypeEnum.TRANSDOWN == bizType) {
                bizFields.add("entrys.id");
                bizFields.add("entrys.subacct_company");
                // 公司
                bizFields.add("company");
                // 转账日期
                bizFields.add("transbilldate");
                bizFields.add("entrys.bankcheckflag");
                // 是否按单头匹配
                bizFields.add("ismatchbyhead");
            } else {
                bizFields.add("bizdate");
                // TRANSHANDLE bills are grouped by scorg and all other types by org. The bank
                // check flag property comes from the enum, or for EXCHANGE is chosen by direction.
                if (MatchBizTypeEnum.TRANSHANDLE == bizType) {
                    bizFields.add("scorg");
                    bizFields.add("beibankcheckflag");
                } else {
                    bizFields.add("org");
                    if (bizType != MatchBizTypeEnum.EXCHANGE) {
                        bizFields.add(bizType.getBankCheckFlagProp());
                    } else {
                        bizFields.add("rec".equals(direction) ? "buybankcheckflag" : "sellingbankcheckflag");
                    }
                }
            }

            if (Objects.isNull(matchData.getDetailFields())) {
                matchData.setDetailFields(detailFields);
            }
            if (Objects.isNull(matchData.getBizFields())) {
                matchData.setBizFields(bizFields);
            }

        }

        // One query loads the union of detail fields for every candidate id across all companies.
        List<DynamicObject> transDetails = QueryServiceHelper.query("bei_transdetail_cas", String.join(",", detailFields), new QFilter[]{new QFilter("id", "in", detailIds)});
        // Synonym filtering can drop details, so grouping by company happens only after it.
        transDetails = filterSynonymData(transDetails, bizType, direction);
        Map<String, DynamicProperty> transFilterProperties = null;
        if (!transDetails.isEmpty()) {
            // Filter properties come from the first row's type, which all rows share because they
            // come from one query. With no details the value stays null, matchRule is skipped, and
            // every srcIdSet stays empty.
            transFilterProperties = getFilterProperties(transDetails.get(0), "bei_transdetail_cas");
        }
        // Details are regrouped by their own company field, so each detail goes to the company it
        // belongs to rather than to the key it had in tdIdMap.
        Map<Object, List<DynamicObject>> tdMap = transDetails.stream().collect(Collectors.groupingBy(v -> v.get("company")));

        // 按组织分配交易明细，并收集银行账户的使用组织
        int size =(int) (companyMatchDataList.size() / 0.75F);
        Map<Object, List<Object>> tUseCompanys = new HashMap<>(size);
        for (CompanyMatchData matchData : companyMatchDataList) {
            if (tdMap.containsKey(matchData.getCompanyId()) && tdMap.get(matchData.getCompanyId()) != null) {
                matchData.setTransdetails(tdMap.get(matchData.getCompanyId()));
            } else {
                matchData.setTransdetails(new ArrayList<>(0));
            }
            matchData.setTransFilterProperties(transFilterProperties);

            //将交易明细的银行账户收集
            Set<Object> accountIdSet = matchData.getTransdetails().stream().filter(o2 -> (o2.get("accountbank") != null)).map(o2 -> o2.get("accountbank")).collect(Collectors.toSet());
            // A company also receives bills of other organisations that use its details' bank
            // accounts; the company itself is removed from that list. Example: company A has a
            // detail on an account also used by org B, so A is offered bills of both A and B.
            List<Object> tUseCompanyIds = getUseCompanyIds(accountIdSet);
            tUseCompanyIds.remove(matchData.getCompanyId());
            tUseCompanys.put(matchData.getCompanyId(), tUseCompanyIds);
        }


        Set<String> finalBizFields = bizFields;
        // finalBizFields is the shared set, so the bill query selects every field any company
        // needs. matchByEntryHasAny turns on entry-level filtering for all companies if any rule
        // matches by entry.
        DynamicObjectCollection bizBillDCs = getTargetBizBills(bizType, finalBizFields, matchByEntryHasAny, bizBillIds);
        Map<Object, List<DynamicObject>> bizMap;
        // The grouping key must equal the company id used by CompanyMatchData; for each type it is
        // the organisation field added to bizFields above.
        if (MatchBizTypeEnum.TRANSUP == bizType || MatchBizTypeEnum.TRANSDOWN == bizType) {
            bizMap = bizBillDCs.stream().collect(Collectors.groupingBy(v -> v.get("company")));
        } else if (MatchBizTypeEnum.TRANSHANDLE == bizType) {
            bizMap = bizBillDCs.stream().collect(Collectors.groupingBy(v -> v.get("scorg")));
        } else {
            bizMap = bizBillDCs.stream().collect(Collectors.groupingBy(v -> v.get("org")));
        }

        logger.info("wtpc-所有业务单据的组织{}", JSON.toJSONString(bizMap.keySet()));
        Map<String, DynamicProperty> bizFilterProperties = null;
        if (!bizBillDCs.isEmpty()) {
            bizFilterProperties = getFilterProperties(bizBillDCs.get(0), bizName);
        }
        List<DynamicObject> tBizBillDCs = null;
        for (CompanyMatchData matchData : companyMatchDataList) {
            tBizBillDCs = new ArrayList<>(0);
            // Each company's list gets its own bills plus those of its accounts' use
            // organisations, so one bill can appear in several companies' lists.
            if (bizMap.containsKey(matchData.getCompanyId())) {
                tBizBillDCs.addAll(bizMap.get(matchData.getCompanyId()));
            }
            for (Object tUseCompany : tUseCompanys.get(matchData.getCompanyId())) {
                if (bizMap.containsKey(tUseCompany)) {
                    tBizBillDCs.addAll(bizMap.get(tUseCompany));
                }
            }
            matchData.setBizBillDCs(tBizBillDCs);
            matchData.setBizFilterProperties(bizFilterProperties);
        }
        logger.info("wtpc-参与匹配业务单据共{}，交易明细共{}", bizBillDCs.size(), transDetails.size());
        return companyMatchDataList;
    }

    /**
     * Does nothing without a direction. Otherwise, for each rule row it adds equals items that
     * compare the detail's account number and currency with the bill fields chosen by bill type
     * and direction, unless the plan already compares both detail fields. The row is overwritten
     * in place. A second pass over the same row adds nothing, since after one pass both detail
     * fields are present or the type was skipped again.
     */
    private static void addMatchPlanDefCondition(DynamicObjectCollection smartMatchDOCs, MatchBizTypeEnum bizType, String direction) {
        if (StringUtils.isBlank(direction)) {
            return;
        }

        for (DynamicObject matchRule : smartMatchDOCs) {
            String matchPlanStr = (String) matchRule.get("entryentity.e_matchplan_real_TAG");
            JSONArray matchPlanArr = (JSONArray) JSONObject.parse(matchPlanStr);
            Set<String> transDetailFields = matchPlanArr.stream().map(j -> ((JSONObject) j).getString("transdetailfields")).collect(Collectors.toSet());
            boolean containsAcctNumber = transDetailFields.contains("accountbank.bankaccountnumber");
            boolean containsCurrency = transDetailFields.contains("currency.number");
            // If only one of the two detail fields is already compared, only the missing one is
            // added.
            if (containsAcctNumber && containsCurrency) {
                continue;
            }

            String acctBankField = "";
            String currencyField = "currency.number";
            // Example: direction rec with REC bills compares the detail account number with
            // accountbank.bankaccountnumber and the currency with currency.number. Direction pay
            // with PAY bills uses payeracctbank.bankaccountnumber and dpcurrency.number instead.
            if ("rec".equals(direction)) {
                if (MatchBizTypeEnum.REC == bizType || MatchBizTypeEnum.TRANSUP == bizType) {
                    acctBankField = "accountbank.bankaccountnumber";
                } else if (MatchBizTypeEnum.EXCHANGE == bizType) {
                    acctBankField = "buyingaccount.bankaccountnumber";
                    currencyField = "buyingcurrency.number";
                } else if (MatchBizTypeEnum.PAY == bizType) {
                    // PAY bills under rec, and REC bills under pay, get no added items;
                    // filterSynonymData handles these same two combinations.
                    continue;
                }
            } else {
                if (MatchBizTypeEnum.PAY == bizType || MatchBizTypeEnum.AGENTPAY == bizType) {
                    acctBankField = "payeracctbank.bankaccountnumber";
                    currencyField = "dpcurrency.number";
                } else if (MatchBizTypeEnum.TRANSDOWN == bizType) {
                    acctBankField = "accountbank.bankaccountnumber";
                } else if (MatchBizTypeEnum.TRANSHANDLE == bizType) {
                    acctBankField = "agentpayeraccount.bankaccountnumber";
                } else if (MatchBizTypeEnum.EXCHANGE == bizType) {
                    acctBankField = "sellingaccount.bankaccountnumber";
                    currencyField = "sellingcurrency.number";
                } else if (MatchBizTypeEnum.REC == bizType) {
                    continue;
                }
            }

            if (!containsAcctNumber) {
                SmartMatch acctBank = getSmartMatch("accountbank.bankaccountnumber", "equals", acctBankField);
                JSONObject acctBankJsonObj = (JSONObject) JSONObject.toJSON(acctBank);
                matchPlanArr.add(acctBankJsonObj);
            }
            if (!containsCurrency) {
                SmartMatch currency = getSmartMatch("currency.number", "equals", currencyField);
                JSONObject currencyJsonObj = (JSONObject) JSONObject.toJSON(currency);
                matchPlanArr.add(currencyJsonObj);
            }
            // The array is written back as a string so that later parsing in getMatchDataList and
            // transCalMatchDate sees the added items.
            matchRule.set("entryentity.e_matchplan_real_TAG", JSON.toJSONString(matchPlanArr));
        }
    }

    /**
     * Both null-match flags are "false", so transRule sets NullMatch and AllNullMatch to false for
     * these items. num is null, so no extra value overrides the rule.
     */
    private static SmartMatch getSmartMatch(String transDetailField, String relation, String bizField) {
        SmartMatch smartMatch = new SmartMatch();
        smartMatch.setTransdetailfields(transDetailField);
        smartMatch.setRelation(relation);
        smartMatch.setBizfields(bizField);
        smartMatch.setIsnullmatch("false");
        smartMatch.setIsallnullmatch("false");
        smartMatch.setNum(null);
        return smartMatch;
    }

    /**
     * 同义词：按同义词过滤交易明细
     * @param transDetails 交易明细
     * @param bizType 单据类型
     * @param direction 单据方向
     * @return List<DynamicObject>
     */
    private static List<DynamicObject> filterSynonymData(List<DynamicObject> transDetails, MatchBizTypeEnum bizType, String direction) {
        // Only the opposite-direction cases are filtered: rec direction with PAY bills, or pay
        // direction with REC bills. Any other combination, including a null direction, returns the
        // list unchanged.
        if (!(("rec".equals(direction) && bizType == MatchBizTypeEnum.PAY) || ("pay".equals(direction) && bizType == MatchBizTypeEnum.REC))) {
            return transDetails;
        }

        // A detail is kept only when TransDetailHelper.updateSynonym returns true for its account
        // and company.
        return transDetails.stream().filter(o -> TransDetailHelper.updateSynonym(o, o.getLong("accountbank"), o.getLong("company"))).collect(Collectors.toList());
    }

    /**
     * 将过滤条件以或关系合并
     *
     * @param qFs 过滤条件
     * @return 合并后的过滤条件，无条件时为null
     */
    private static QFilter getFilterFromList(Set<QFilter> qFs) {
        // Filters are ORed, so a row passes if it meets any one rule condition. Example: filters
        // F1 and F2 give F1 or F2, while a null or empty set gives null.
        QFilter qFilter = null;
        if (qFs != null && qFs.size() > 0) {
            for (QFilter qf : qFs) {
                if (qFilter == null) {
                    qFilter = qf;
                } else {
                    qFilter.or(qf);
                }
            }
        }
        return qFilter;
    }


    /**
     * Maps each supported bill type to its entity name; any other type gives an empty string.
     */
    private static String getBizName(MatchBizTypeEnum bizType) {
        String bizName = "";
        if (MatchBizTypeEnum.PAY == bizType) {
            bizName = "cas_paybill";
        } else if (MatchBizTypeEnum.REC == bizType) {
            bizName = "cas_recbill";
        } else if (MatchBizTypeEnum.AGENTPAY == bizType) {
            bizName = "cas_agentpaybill";
        } else if (MatchBizTypeEnum.TRANSUP == bizType) {
            bizName = "fca_transupbill";
        } else if (MatchBizTypeEnum.TRANSDOWN == bizType) {
            bizName = "fca_transdownbill";
        } else if (MatchBizTypeEnum.TRANSHANDLE == bizType) {
            bizName = "ifm_transhandlebill";
        } else if (MatchBizTypeEnum.EXCHANGE == bizType) {
            bizName = "cas_exchangebill";
        }
        return bizName;
    }

    /**
     * Returns the distinct use-organisation ids of the given bank accounts, read with at most 900
     * ids per SQL IN list. A null or empty set returns an empty list without querying.
     */
    private static List<Object> getUseCompanyIds(Set<Object> accountIdSet) {
        if (accountIdSet == null || accountIdSet.size() <1) {
            return new ArrayList<>(0);
        }

        String sql = "select distinct a.fuseorgid from t_bd_accountbanks_U a where a.fdataid in (%s)";
        List<String> idList = accountIdSet.stream().distinct().map(o1 -> o1.toString()).collect(Collectors.toList());
        List<String> integers = null;
        Set<Long> useorgIdsList = new HashSet<>(10);
        int tMaxSize=900;
        while (idList.iterator().hasNext()) {
            // Example: 2000 ids are queried as chunks of 900, 900 and 200.
            if (idList.size() > tMaxSize) {
                integers = idList.subList(0, tMaxSize);
            } else {
                integers = idList;
            }
            DB.query(DBRoute.basedata, String.format(sql, String.join(",", integers)), rs -> {
                while (rs.next()) {
                    useorgIdsList.add(rs.getLong("fuseorgid"));
                }
                return null;
            });

            // subList is a view, so clearing it removes that chunk from idList. When 900 or fewer
            // ids remain, integers is idList itself, and clearing it ends the loop.
            integers.clear();
        }

        return new ArrayList<>(useorgIdsList);
    }

    /**
     * Details become the engine's source rows and bills its target rows, and the strategy receives
     * the rule groups built from the company's rules. Returns the header rule id paired with the
     * results, or null when transCalMatchDate has nothing to compare.
     */
    private static Pair<Object, List<CompareResult>> calForThread(CompanyMatchData matchData, Set<String> detailDateFields) {
        logger.info("------异步调用计算开始,: " + Thread.currentThread().getName() + ": " + Thread.currentThread().getId());
        CalMatchData md = transCalMatchDate(matchData, detailDateFields);
        if (md == null) {
            return null;
        }
        List<Map<String, Object>> tarDataList = md.getTarDataList();
        List<Object> tarIdList = tarDataList.stream().map(i -> i.get("id")).collect(Collectors.toList());
        logger.info("wtpc-最终传输到匹配引擎的业务单据 id:" + JSON.toJSONString(tarIdList));
        CompareEngine engine = new CompareEngine(md.getSrcDataList(), md.getTarDataList());
        logger.info("自动匹配==========源数据数量:" + md.getSrcDataList().size() + "; 目标数据数量:" + md.getTarDataList().size());
        SmartRecCompareStrategy strategy = new SmartRecCompareStrategy(md.getCompareRuleGroupList());
        List<CompareResult> resultList = engine.compare(strategy);
        logger.info("------异步调用计算完成,: " + Thread.currentThread().getName() + ": " + Thread.currentThread().getId() + "------");
        return Pair.of(md.getRuleId(), resultList);
    }


    /**
     * Converts one company's data into engine input: a map per detail, a map per bill or bill
     * entry, and one CompareRuleGroup per rule row. It returns null when the company has no
     * details, no rules or no bills, checked in that order, so a company without details returns
     * before its rules are read.
     */
    private static CalMatchData transCalMatchDate(CompanyMatchData matchData, Set<String> detailDateFields) {
        // 业务数据模型
        String bizName = matchData.getBizName();
        // 该组织下所有的交易明细
        List<DynamicObject> transDetails = matchData.getTransdetails();
        //交易明细为空,直接return
        if (CollectionUtils.isEmpty(transDetails)) {
            return null;
        }
        // 交易表单需要查询的字段
        Set<String> detailFields = matchData.getDetailFields();
        Set<String> bizFields = matchData.getBizFields();

        //业务单据中日期字段的key
        Set<String> bizDateFields = getFieldsByType(bizName, "date");
        //规则对象
        List<CompareRuleGroup> compareRuleGroupList = new ArrayList<>(10);
        DynamicObjectCollection smartmatchDCs = matchData.getSmartmatchDCs();
        if (smartmatchDCs == null || smartmatchDCs.isEmpty()) {
            return null;
        }
        // 交易明细的处理
        List<Map<String, Object>> srcDataList = new ArrayList<>(transDetails.size());
        for (DynamicObject orgTransdetail : transDetails) {
            Map<String, Object> srcDataMap = new HashMap<>();
            // Each detail map is keyed by every field in the shared selection.
            for (String detailField : detailFields) {
                //对日期字段进行特殊处理,实现模糊日期的比较
                if (detailDateFields.contains(detailField)) {
                    Date date = orgTransdetail.getDate(detailField);
                    String dateStr = "";
                    if (!EmptyUtil.isEmpty(date)) {
                        dateStr = DateUtils.formatString(date, "yyyy-MM-dd");
                    }
                    if ("bizdate".equals(detailField)) {
                        if (!EmptyUtil.isEmpty(date)) {
                            date = DateUtils.getDataFormat(date, true);
                        }
                        srcDataMap.put("__bizdate", date);
                    } else if ("createtime".equals(detailField)) {
                        srcDataMap.put("__createtime", date);
                    }
                    srcDataMap.put(detailField, dateStr);
                } else {
                    Object detail = orgTransdetail.get(detailField);
                    // Amounts are rebuilt without trailing zeros so that equal amounts with
                    // different scales compare equal; for example, 100.50 becomes 100.5.
                    if (detail instanceof BigDecimal) {
                        detail = new BigDecimal(((BigDecimal) detail).stripTrailingZeros().toPlainString());
                    }
                    srcDataMap.put(detailField, detail);
                }
            }
            srcDataList.add(srcDataMap);
        }

        logger.info("=========符合自动匹配规则条数smartmatchDCs:" + smartmatchDCs.size());
        // 业务单据处理
        List<DynamicObject> bizBillDCs = matchData.getBizBillDCs();
        if (bizBillDCs == null || bizBillDCs.isEmpty()) {
            return null;
        }
        logger.info("wtpc-transCalMatchDate:" + bizBillDCs.size());
        List<Map<String, Object>> tarDataList = new ArrayList<>(bizBillDCs.size());
        for (DynamicObject bizBillDy : bizBillDCs) {
            Map<String, Object> recBillMap = Maps.newHashMapWithExpectedSize(bizFields.size());
            for (String bizField : bizFields) {
                // Same date handling as for details, except transbilldate also fills __bizdate for
                // transfer bills.
                if (bizDateFields.contains(bizField)) {
                    Date date = bizBillDy.getDate(bizField);
                    String dateStr = "";
                    if (!EmptyUtil.isEmpty(date)) {
                        dateStr = DateUtils.formatString(date, "yyyy-MM-dd");
                    }
                    if ("bizdate".equals(bizField) || "transbilldate".equals(bizField)) {
                        if (!EmptyUtil.isEmpty(date)) {
                            date = DateUtils.getDataFormat(date, true);
                        }
                        recBillMap.put("__bizdate", date);
                    } else if ("createtime".equals(bizField)) {
                        recBillMap.put("__createtime", date);
                    }
                    recBillMap.put(bizField, dateStr);
                } else {
                    Object biz = bizBillDy.get(bizField);
                    if (biz instanceof BigDecimal) {
                        biz = new BigDecimal(((BigDecimal) biz).stripTrailingZeros().toPlainString());
                    }
                    recBillMap.put(bizField, biz);
                }
            }
            // 代付单和转账业务单据分录层级的数据比较处理
            Object id = recBillMap.get("id");
            // For bills loaded with entry ids, a copy keyed by the bill id is added first, then
            // the map is changed so id holds the entry id and entry.id holds the bill id. Example:
            // bill 10 with entry 55 yields one map with id 10 and entry.id 55, and one with id 55
            // and entry.id 10.
            for (String entryKey : Arrays.asList("entry.id", "entrys.id")) {
                if (recBillMap.containsKey(entryKey)) {
                    tarDataList.add(new HashMap<>(recBillMap));
                    recBillMap.put("id", recBillMap.get(entryKey));
                    recBillMap.put("entry.id", id);
                }
            }
            tarDataList.add(recBillMap);
        }
        // 明细和业务单据，所有金额字段Key
        Set<String> detailAmountFields = getFieldsByType("bei_transdetail_cas", "amount");
        Set<String> bizAmountFields = getFieldsByType(bizName, "amount");

        //smartmatchDCs就是符合条件的自动匹配规则
        for (DynamicObject smartmatchDC : smartmatchDCs) {
            String matchplan = smartmatchDC.getString("entryentity.e_matchplan_real_TAG");
            Long entryRuleId = smartmatchDC.getLong("entryentity.id");
            String detailCondition = smartmatchDC.getString("entryentity.detailcondition_real_TAG");
            String bizCondition = smartmatchDC.getString("entryentity.bizcondition_real_TAG");
            Boolean isMultMatch = smartmatchDC.getBoolean("entryentity.e_multiplematch");
            boolean matchByEntry = smartmatchDC.getBoolean("entryentity.e_matchbyentry");
            String matchRel = smartmatchDC.getString("entryentity.e_matchrel");
            JSONArray matchplanArr = (JSONArray) JSONObject.parse(matchplan);
            List<SmartMatch> smartMatches = matchplanArr.toJavaList(SmartMatch.class);

            List<CompareRule> rules = new ArrayList<>(smartMatches.size());

            // 符合明细条件的交易明细id
            Set<Object> srcIdSet = new HashSet<>(10);
            Map<String, DynamicProperty> transFilterProperties = matchData.getTransFilterProperties();
            // Details meeting this rule's detail condition go into srcIdSet; an empty condition
            // puts every detail id in. If no detail was loaded at all, the properties are null and
            // the set stays empty.
            if (transFilterProperties != null) {
                matchRule(transFilterProperties,
                        "bei_transdetail_cas",
                        matchData.getTransdetails(),
                        detailCondition,
                        srcIdSet,
                        false);
            }

            // 符合业务条件的业务单据id
            Set<Object> tarIdSet = new HashSet<>(10);
            Map<String, DynamicProperty> bizFilterProperties = matchData.getBizFilterProperties();
            if (bizFilterProperties != null) {
                // Bills are checked the same way. With matchByEntry on, agent payment and transfer
                // bills contribute entry ids instead of bill ids.
                matchRule(bizFilterProperties, bizName, bizBillDCs, bizCondition, tarIdSet, matchByEntry);
            }

            for (SmartMatch sm : smartMatches) {
                rules.add(transRule(sm, detailAmountFields, bizAmountFields));
            }
            CompareRuleGroup compareRuleGroup = new CompareRuleGroup();
            compareRuleGroup.setCompareRuleList(rules);
            // isMultMatch and matchRel are passed through unchanged to the group for the compare
            // strategy.
            compareRuleGroup.setEnableMultiRes(isMultMatch);
            compareRuleGroup.setMatchRel(matchRel);
            compareRuleGroup.setSrcIdSet(srcIdSet);
            compareRuleGroup.setTarIdSet(tarIdSet);
            compareRuleGroup.setRuleId(entryRuleId);
            compareRuleGroupList.add(compareRuleGroup);
        }

        CalMatchData md = new CalMatchData();
        // The result is keyed by the header id of the first rule row; when a company's rules come
        // from several headers, only that first header's id is returned.
        md.setRuleId(smartmatchDCs.get(0).getLong("id"));
        md.setCompareRuleGroupList(compareRuleGroupList);
        md.setSrcDataList(srcDataList);
        md.setTarDataList(tarDataList);
        return md;
    }


    /**
     * Returns the ids of bills matching AutoMatchHelper.getBillFilter for this rule, together with
     * the rule's ORed bill conditions and its ORed range conditions.
     */
    private static Set<Long> getTargetBizBillIds(Date enableDate, MatchBizTypeEnum biztype, Set<QFilter> bizQFs, Set<QFilter> commBizQFs, Set<Object> accountIdSet, Set<String> oppBankBumberSet, Set<Object> currencyIdSet, String direction, boolean matchByEntry) {

        String bizEntityName = getBizName(biztype);
        QFilter bziFileter = getFilterFromList(bizQFs);
        QFilter comm_qfilter = getFilterFromList(commBizQFs);
        QFilter billFilter = AutoMatchHelper.getBillFilter(biztype, true, accountIdSet, oppBankBumberSet, currencyIdSet, enableDate, direction, matchByEntry);
        DynamicObjectCollection billCol = QueryServiceHelper.query(bizEntityName, "id", new QFilter[]{billFilter, bziFileter, comm_qfilter});
        return billCol.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

    }


    /**
     * Loads the selected fields for the given bill ids. When any rule matches by entry, agent
     * payment and transfer bills are limited to entries whose entrymatchflag is "0"; other types
     * are not limited.
     */
    private static DynamicObjectCollection getTargetBizBills(MatchBizTypeEnum biztype, Set<String> finalBizFields, boolean matchByEntry, Set<Long> bizBillIds) {
        String bizEntityName = getBizName(biztype);
        QFilter filter = new QFilter("id", "in", bizBillIds);
        if (matchByEntry) {
            if (MatchBizTypeEnum.AGENTPAY == biztype) {
                filter.and("entry.entrymatchflag", "=", "0");
            } else if (MatchBizTypeEnum.TRANSUP == biztype || MatchBizTypeEnum.TRANSDOWN == biztype) {
                filter.and("entrys.entrymatchflag", "=", "0");
            }
        }

        long time = System.currentTimeMillis();
        DynamicObjectCollection billCol = QueryServiceHelper.query(bizEntityName, String.join(",", finalBizFields), new QFilter[]{filter});

        logger.info("根据基础过滤条件获取到的业务单据数量：{}", billCol.size());

        long costMs = (System.currentTimeMillis() - time);
        logger.info("getBizListCostMS: {}", costMs);
        String tEncryptAmountKey = "entry.e_encryptamount";
        // Encrypted entry amounts are decoded into entry.e_amount, so plan items on e_amount
        // compare plain values. Rows with an empty encrypted amount keep the e_amount they were
        // loaded with.
        if (MatchBizTypeEnum.AGENTPAY == biztype && matchByEntry && finalBizFields.contains(tEncryptAmountKey)) {
            billCol.stream().filter(bill -> EmptyUtil.isNoEmpty(bill.getString("entry.e_encryptamount"))).forEach(bill -> bill.set("entry.e_amount", AmountHelper.decodeAmount(bill.getString("entry.e_encryptamount"))));
        }
        return billCol;

    }


    /**
     * Adds to idSet the ids of rows that satisfy the serialized condition; an empty condition adds
     * every row. Entry ids are added instead of bill ids only when matchByEntry is on and the
     * entity is an agent payment or transfer bill.
     */
    private static void matchRule(Map<String, DynamicProperty> filterProperties,
                                  String entityName,
                                  List<DynamicObject> dataCols,
                                  String conditionStr,
                                  Set<Object> idSet,
                                  boolean matchByEntry) {
        if (EmptyUtil.isNoEmpty(conditionStr)) {
            CRCondition filterObj = (CRCondition) SerializationUtils.fromJsonString(conditionStr, CRCondition.class);
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityName);
            String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
            ISingleTaskContext taskContext = new SingleTaskContext();
            taskContext.setSrcEntityType(mainEntityType);
            // The full formula is built once and then evaluated for each row, with
            // filterProperties mapping field paths to the row's properties.
            FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle<Boolean>(taskContext, baseFilterStr, Boolean.FALSE);
            for (DynamicObject dataCol : dataCols) {
                if ((Boolean) basebillFilterHandle.GetVchFldValue(filterProperties, dataCol, null)) {
                    if (matchByEntry && "cas_agentpaybill".equals(entityName)) {
                        idSet.add(dataCol.get("entry.id"));
                    } else if (matchByEntry && ("fca_transupbill".equals(entityName) || "fca_transdownbill".equals(entityName))) {
                        idSet.add(dataCol.get("entrys.id"));
                    } else {
                        idSet.add(dataCol.get("id"));
                    }
                }
            }
        } else {
            for (DynamicObject dataCol : dataCols) {
                if (matchByEntry && "cas_agentpaybill".equals(entityName)) {
                    idSet.add(dataCol.get("entry.id"));
                } else if (matchByEntry && ("fca_transupbill".equals(entityName) || "fca_transdownbill".equals(entityName))) {
                    idSet.add(dataCol.get("entrys.id"));
                } else {
                    idSet.add(dataCol.get("id"));
                }
            }
        }
    }


    /**
     * Maps field paths usable in conditions to properties of the given row's type. It walks the
     * entity's properties that have an alias, skips names containing "_id", and expands basedata
     * properties one or two levels into dotted paths such as accountbank.bankaccountnumber. Only
     * paths the row's dynamic type has are kept.
     */
    private static Map<String, DynamicProperty> getFilterProperties(DynamicObject info, String entityName) {
        Map<String, DynamicProperty> fldProperties = new HashMap<>(16);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        List<String> selProps = new ArrayList<>();
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            if (StringUtils.isNotBlank(property.getAlias())) {
                String propName = property.getName();
                if (propName.contains("_id")) {
                    continue;
                }
                if (property instanceof BasedataProp) {
                    BasedataProp bdProp = (BasedataProp) property;
                    DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();
                    for (IDataEntityProperty prop : bdProperties) {
                        if (StringUtils.isNotBlank(prop.getAlias())) {
                            String secPropName = propName + "." + prop.getName();
                            if (prop instanceof BasedataProp) {
                                BasedataProp tProp = (BasedataProp) prop;
                                DataEntityPropertyCollection tProperties = tProp.getComplexType().getProperties();
                                for (IDataEntityProperty tp : tProperties) {
                                    if (StringUtils.isNotBlank(tp.getAlias())) {
                                        selProps.add(secPropName + "." + tp.getName());
                                    }
                                }
                            } else {
                                selProps.add(secPropName);
                            }
                        }
                    }
                } else {
                    selProps.add(propName);
                }
            }
        }

        DynamicObjectType dType = info.getDynamicObjectType();
        for (String prop : selProps) {
            if (dType.getProperty(prop) != null) {
                fldProperties.put(prop, dType.getProperty(prop));
            }
        }

        return fldProperties;
    }


    /**
     * Adds the field name of every filter row of the serialized condition to the given set and
     * returns that same set. Expressions are not read, and an empty condition leaves the set
     * unchanged.
     */
    private static Set<String> buildNeedFields(Set<String> needDateFields, String conditionStr) {
        if (!EmptyUtil.isEmpty(conditionStr)) {
            CRCondition filterObj = (CRCondition) SerializationUtils.fromJsonString(conditionStr, CRCondition.class);
            List<SimpleFilterRow> filterRow = filterObj.getFilterCondition().getFilterRow();
            for (SimpleFilterRow simpleFilterRow : filterRow) {
                String fieldName = simpleFilterRow.getFieldName();
                needDateFields.add(fieldName);
            }
        }
        return needDateFields;
    }

    /**
     * Turns a serialized condition with no expression into a single query filter and reports
     * notExistExpression as true. A condition with an expression, or an empty one, yields an empty
     * set and false, which callers read as no query filter.
     */
    private static BuildFilterInfo buildQFilters(String conditionStr, MainEntityType dataType) {
        BuildFilterInfo result = new BuildFilterInfo();
        Set<QFilter> filterList = new HashSet<>();
        if (!EmptyUtil.isEmpty(conditionStr)) {
            CRCondition filterObj = (CRCondition) SerializationUtils.fromJsonString(conditionStr, CRCondition.class);
            if (filterObj.getExpression().isEmpty()) {

                FilterBuilder fb = new FilterBuilder(dataType, filterObj.getFilterCondition(), true);
                fb.buildFilter(true);
                QFilter archiveFilter = fb.getQFilter();
                filterList.add(archiveFilter);
                result.setFilterList(filterList);
                result.setNotExistExpression(Boolean.TRUE);
            } else {
                filterList.clear();
                result.setFilterList(filterList);
                result.setNotExistExpression(Boolean.FALSE);
            }
        } else {
            filterList.clear();
            result.setFilterList(filterList);
            result.setNotExistExpression(Boolean.FALSE);
        }
        return result;
    }

    /**
     * Loads enabled rule entries for the bill type, and for the direction when one is given, with
     * the same filter and ordering as getMatchDataList.
     */
    public static DynamicObjectCollection getSmartMatchDOC(MatchBizTypeEnum biztype, String direction) {
        QFilter rulCommonFilter = getRulCommonFilter(biztype.getValue(),direction);
        return QueryServiceHelper.query("cas_smartmatch", String.join(",", staticMatchField), new QFilter[]{rulCommonFilter},"entryentity.seq asc");
    }

    /**
     * Tells whether any enabled rule header of the type, and of the direction when given, applies
     * to one of the companies. Unlike getRulCommonFilter, it does not check whether rule entries
     * are enabled.
     */
    public static boolean isExistSmartRule(Set<Object> companyPKs, MatchBizTypeEnum biztype,String direction) {
        QFilter commonFilter = new QFilter("biztype", "=", biztype.getValue()).and(new QFilter("enable", "=", "1"));
                if (EmptyUtil.isNoEmpty(direction)) {
                    commonFilter.and(new QFilter("direction", "=", direction));
                }
                // Headers listing one of the companies match, and so do headers with an empty
                // organisation entry.
                QFilter orgFilter = new QFilter("org_entry.u_org", "in", companyPKs).or(QFilter.isNull("org_entry.u_org"));
                if (TmcDataServiceHelper.exists("cas_smartmatch", new QFilter[]{commonFilter, orgFilter})) {
                return true;
                }
                    return false;
    }

    public static boolean isExistSmartRule(Set<Object> companyPKs, MatchBizTypeEnum biztype) {
      return isExistSmartRule(companyPKs,biztype,null);
    }

    /**
     * A header must be of the bill type and enabled, and the entry must be enabled. Direction is
     * added only when non-empty, so a null direction accepts rules of both directions.
     */
    private static QFilter getRulCommonFilter(String type,String direction) {
        QFilter filter = new QFilter("biztype", "=", type)
                .and(new QFilter("enable", "=", "1"))
                .and(new QFilter("entryentity.e_isenable", "=", "1"));

        if (EmptyUtil.isNoEmpty(direction)) {
            filter.and(new QFilter("direction", "=", direction));
        }
        logger.info("自动匹配规则的过滤条件" + filter.toString());
        return filter;
    }

    /**
     * Returns the full filter field names whose property is a date or time type (for "date") or an
     * amount type (for "amount"); any other type value returns an empty set.
     */
    private static Set<String> getFieldsByType(String entryName, String type) {
        Set<String> dateFields = new HashSet<>();
        MainEntityType transEntityType = EntityMetadataCache.getDataEntityType(entryName);
        List<FilterField> transFields = new EntityTypeUtil().getFilterFields(transEntityType);
        for (FilterField transField : transFields) {
            IDataEntityProperty fieldProp = transField.getFieldProp();
            if ("date".equals(type)) {
                if (fieldProp instanceof DateProp || fieldProp instanceof TimeProp || fieldProp instanceof DateTimeProp || fieldProp instanceof ModifyDateProp || fieldProp instanceof CreateDateProp) {
                    dateFields.add(transField.getFullFieldName());
                }
            } else if ("amount".equals(type) && fieldProp instanceof AmountProp) {
                dateFields.add(transField.getFullFieldName());
            }
        }
        return dateFields;
    }

    /**
     * Converts one plan item into a CompareRule. For string matching, LIKE gives extra value 1,
     * LIKERIGHT gives -1 and LIKEBOTH gives 0. A non-empty num then overrides that value, and a
     * num that is not an integer raises IllegalArgumentException. The rule is an amount match only
     * when both of its fields are amount fields of their entities.
     */
    private static CompareRule transRule(SmartMatch sm, Set<String> detailAmountFields, Set<String> bizAmountFields) {
        CompareRule r = new CompareRule();
        r.setSymbol(transSymbol(sm.getRelation()));
        if (CompareRule.Symbol.STR_MATCH.equals(r.getSymbol())) {
            if (MatchPlanEnum.LIKE.getValue().equals(sm.getRelation())) {
                r.setExtraVal(1);
            } else if (MatchPlanEnum.LIKERIGHT.getValue().equals(sm.getRelation())) {
                r.setExtraVal(-1);
            } else {
                r.setExtraVal(0);
            }
        }
        if (!StringUtils.isEmpty(sm.getNum())) {
            try {
                r.setExtraVal(Integer.valueOf(sm.getNum()));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(e);
            }
        }
        if (detailAmountFields.contains(sm.getTransdetailfields()) && bizAmountFields.contains(sm.getBizfields())) {
            r.setAmountMatch(true);
        }

        r.setPropNameSrc(sm.getTransdetailfields());
        r.setPropNameTgt(sm.getBizfields());
        // A blank isnullmatch leaves NullMatch at whatever CompareRule starts with.
        if (StringUtils.isNotBlank(sm.getIsnullmatch())) {
            r.setNullMatch(Boolean.parseBoolean(sm.getIsnullmatch()));
        }
        // 空空是否匹配
        if (StringUtils.isNotBlank(sm.getIsallnullmatch())) {
            // Example: a blank isallnullmatch with isnullmatch "true" gives AllNullMatch true. An
            // isallnullmatch of "TRUE" gives false, since only the exact text "true" counts.
            r.setAllNullMatch(sm.getIsallnullmatch().equals("true") ? Boolean.TRUE : Boolean.FALSE);
        } else if ("true".equals(sm.getIsnullmatch())) {
            r.setAllNullMatch(true);
        }
        return r;
    }

    /**
     * DIFF compares dates by their difference, and the three like relations compare strings. Every
     * other relation, null included, is exact equality.
     */
    private static CompareRule.Symbol transSymbol(String relation) {
        if (MatchPlanEnum.DIFF.getValue().equals(relation)) {
            return CompareRule.Symbol.DATE_DIFF;
        }
        if (MatchPlanEnum.LIKE.getValue().equals(relation) || MatchPlanEnum.LIKERIGHT.getValue().equals(relation) || MatchPlanEnum.LIKEBOTH.getValue().equals(relation)) {
            return CompareRule.Symbol.STR_MATCH;
        }
        return CompareRule.Symbol.EQUALS;
    }



    /**
     * Decodes a Base64 string and parses the resulting text as a decimal; null or blank input
     * gives zero. Malformed Base64 raises IllegalArgumentException, and decoded text that is not a
     * number raises NumberFormatException.
     */
    public static BigDecimal decodeAmountOld(String encryptAmount) {
        if (encryptAmount == null || encryptAmount.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(new String(Base64.getDecoder().decode(encryptAmount)));
    }
}
