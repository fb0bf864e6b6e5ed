/*
 * Builds and saves flow confirmation logs (entity cas_flowconfirmlog) for bank transaction details
 * when they are cancelled, marked, sent as claim notices, or matched and unmatched against
 * business bills. Each saving entry point loads the detail rows it needs and creates one log per
 * detail or per match group. It fills shared header fields through fillCommonInfo plus account and
 * currency, adds transaction rows via fillDetailInfo and business bill rows via
 * fillBizAutoMatchInfo, and saves the whole batch in one SaveServiceHelper.save call.
 * saveCancelMatchLog routes each group of details by its receredway to saveAutoMatchLog or
 * saveHandMatchLog. Every saving method catches any exception and only logs it, so a failure is
 * never rethrown to the caller.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.constants.BillTypeConstants;
import kd.tmc.bei.common.enums.FlowOperateTypeEnum;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.enums.SourceBillTypeEnum;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helper with no state besides the logger and the log entity name.
 */
public class CasFlowConfirmLogHelper {

    private static final Log logger = LogFactory.getLog(CasFlowConfirmLogHelper.class);

    /**
     * Entity name of the log records built here; saveCancelLog also queries earlier logs from it.
     */
    private static final String CAS_FLOWCONFIRMLOG = "cas_flowconfirmlog";

    /**
     * Writes one cancel log per transaction detail, with the caller's way as optype. Each log
     * reuses the billno of the newest earlier log that references the same detail. Details with no
     * earlier log all share one freshly generated number. Errors are logged, not thrown.
     */
    public static void saveCancelLog(List<Long> detailIds, String way){
        try{
            // Earlier logs are limited to entry rows that point at bei_transdetail with one of the
            // given ids.
            QFilter qFilter = new QFilter("entryentity.bizbillid", "in", detailIds);
            qFilter.and("entryentity.bizobject", "=", "bei_transdetail");
            DynamicObjectCollection existLogs = QueryServiceHelper.query(CAS_FLOWCONFIRMLOG, "billno,optime,entryentity.bizbillid bizbillid,entryentity.bizobject bizobject", qFilter.toArray());

            // Detail fields are read from bei_transdetail_cas, while the entry rows still record
            // bizobject bei_transdetail.
            DynamicObjectCollection detailList = QueryServiceHelper.query("bei_transdetail_cas",
                    "id,claimnoticebillno,company,currency,accountbank,bizdate,billno,creditamount,debitamount",
                    new QFilter("id","in",detailIds).toArray());
            // One generated id per call, as a string, is the fallback billno for every detail in
            // this batch that has no earlier log.
            String genNum = String.valueOf(DB.genGlobalLongId());
            List<DynamicObject> confirmLogs = new ArrayList<>(detailList.size());
            for (DynamicObject transDetail : detailList) {
                DynamicObject confirmLog = BusinessDataServiceHelper.newDynamicObject(CAS_FLOWCONFIRMLOG);
                // Keeps earlier rows for this detail and sorts them newest first, because the
                // comparator compares optime2 with optime1. It then takes the first billno.
                // Example: rows "A" at 09:00 and "B" at 10:00 sort B first, so the number is "B".
                Optional<String> existBillNo = existLogs.stream().filter(e -> "bei_transdetail".equals(e.getString("bizobject")) && Long.valueOf(transDetail.getLong("id")).equals(e.getLong("bizbillid")))
                        .sorted((bill1, bill2) -> {
                            Date optime1 = bill1.getDate("optime");
                            Date optime2 = bill2.getDate("optime");
                            return optime2.compareTo(optime1);
                        }).map(e -> e.getString("billno")).findFirst();
                String number = existBillNo.orElse(genNum);
                confirmLog.set("billno", number);
                fillCommonInfo(confirmLog);
                // fillAcctCurr reads the first row of the whole detailList, so every log in the
                // batch gets the first queried detail's account and currency, not those of
                // transDetail.
                fillAcctCurr(confirmLog, detailList);
                confirmLog.set("optype", way);
                DynamicObjectCollection entryEntity = confirmLog.getDynamicObjectCollection("entryentity");
                DynamicObject detailEntry = entryEntity.addNew();
                fillDetailInfo(detailEntry, transDetail);
                confirmLogs.add(confirmLog);
            }
            SaveServiceHelper.save(confirmLogs.toArray(new DynamicObject[0]));
        }catch(Exception e){
            logger.error("generate flow confirm log error：", e);
        }
    }

    /**
     * Splits the details by receredway and writes cancel-match logs per group. AUTOMATCH and
     * BEIPAY go to saveAutoMatchLog with CANCELMATCH. HANDMATCH, DIFFERMATCH, REVERSEMATCH and
     * SINGLEMATCH go to saveHandMatchLog. Any other way gets no log. An empty array returns before
     * any work.
     */
    public static void saveCancelMatchLog(DynamicObject[] transDeatilArr, List<AutoMatchInfoParam> tAutoMatchInfoList){
        if(transDeatilArr.length == 0){
            return;
        }
        try{
            Map<String, List<DynamicObject>> detailMap = Arrays.stream(transDeatilArr)
                    .collect(Collectors.groupingBy(detail -> detail.getString("receredway")));
            for(Map.Entry<String, List<DynamicObject>> entry : detailMap.entrySet()){
                String receredWay = entry.getKey();
                List<DynamicObject> detailList = entry.getValue();
                // Id set of this group; only params whose trans detail id is in it are passed on,
                // so each group's logs see only their own params.
                Set<Long> detailIds = detailList.stream().map(detail -> {
                    return detail.getLong("id");
                }).collect(Collectors.toSet());
                List<AutoMatchInfoParam> autoMatchParamList = tAutoMatchInfoList.stream().filter(param -> detailIds.contains(param.getTransDetailId()))
                        .collect(Collectors.toList());
                if(ReceredWayEnum.AUTOMATCH.getValue().equals(receredWay)
                        || ReceredWayEnum.BEIPAY.getValue().equals(receredWay)){
                    saveAutoMatchLog(detailList, autoMatchParamList, FlowOperateTypeEnum.CANCELMATCH.getValue());
                }
                // 取消手工匹配
                // 取消差额强制匹配
                // 取消反向匹配
                if(ReceredWayEnum.HANDMATCH.getValue().equals(receredWay)
                || ReceredWayEnum.DIFFERMATCH.getValue().equals(receredWay)
                || ReceredWayEnum.REVERSEMATCH.getValue().equals(receredWay)
                || ReceredWayEnum.SINGLEMATCH.getValue().equals(receredWay)){
                    saveHandMatchLog(detailList, autoMatchParamList);
                }
            }
        }catch(Exception e){
            logger.error("generate flow confirm log error：", e);
        }
    }

    /**
     * Writes one NOTICECLAIM log per detail, pairing the detail with its claim notice bill. Empty
     * input returns early, and all logs of one call share one generated billno.
     */
    public static void saveNoticeLog(List<Long> detailIds){
        if(detailIds.isEmpty()){
            return ;
        }
        try{
            DynamicObjectCollection detailList = QueryServiceHelper.query("bei_transdetail_cas",
                    "id,claimnoticebillno,company,currency,accountbank,bizdate,billno,creditamount,debitamount",
                    new QFilter("id","in",detailIds).toArray());
            // Notice bill numbers stored on the details, with duplicates collapsed by the set, so
            // the notice bills load in a single query.
            Set<String> noticeBillNos = detailList.stream().map(detail -> detail.getString("claimnoticebillno")).collect(Collectors.toSet());
            DynamicObjectCollection noticeBills = QueryServiceHelper.query("cas_claimcenterbill", "billno,tradedetailno,id",
                    new QFilter("billno","in",noticeBillNos).toArray());
            // Unlike saveCancelLog, no earlier logs are consulted; the number is always new.
            String number = String.valueOf(DB.genGlobalLongId());
            List<DynamicObject> confirmLogs = new ArrayList<>(detailList.size());
            for (DynamicObject transDetail : detailList) {
                DynamicObject confirmLog = BusinessDataServiceHelper.newDynamicObject(CAS_FLOWCONFIRMLOG);
                fillCommonInfo(confirmLog);
                fillAcctCurr(confirmLog, detailList);
                confirmLog.set("optype", FlowOperateTypeEnum.NOTICECLAIM.getValue());
                DynamicObjectCollection entryEntity = confirmLog.getDynamicObjectCollection("entryentity");
                // 流水信息
                DynamicObject detailEntry = entryEntity.addNew();
                // seq 1 marks the detail row and seq 2 the notice bill row, fixing their order
                // inside the entry.
                detailEntry.set("seq", 1);
                confirmLog.set("billno", number);
                fillDetailInfo(detailEntry, transDetail);
                // 通知单信息
                DynamicObject bizBillEntry = entryEntity.addNew();
                bizBillEntry.set("seq", 2);
                bizBillEntry.set("bizbillno", transDetail.getString("claimnoticebillno"));
                bizBillEntry.set("bizobject", "cas_claimcenterbill");
                bizBillEntry.set("org",transDetail.getLong("company"));
                bizBillEntry.set("bizdate", transDetail.getDate("bizdate"));
                // Takes the notice bill whose tradedetailno equals this detail's billno, else the
                // first queried notice bill. With no notice bills at all, get(0) throws and the
                // batch is logged as an error instead of saved.
                DynamicObject noticeBill = noticeBills.stream().filter(bill -> bill.getString("tradedetailno").equals(transDetail.getString("billno"))).findFirst().orElseGet(() -> noticeBills.get(0));
                bizBillEntry.set("bizbillid", noticeBill.getLong("id"));
                confirmLogs.add(confirmLog);
            }
            SaveServiceHelper.save(confirmLogs.toArray(new DynamicObject[0]));
        }catch(Exception e){
            logger.error("generate flow confirm log error：", e);
        }
    }

    /**
     * 生成标记、取消标记日志
     * @param detailList 标记流水list
     * @param opType 标记类型
     */
    public static void saveMarkLog(List<DynamicObject> detailList,String opType){
        try{
            String number = String.valueOf(DB.genGlobalLongId());
            List<DynamicObject> confirmLogs = new ArrayList<>(detailList.size());
            for (DynamicObject transDetail : detailList) {
                DynamicObject confirmLog = BusinessDataServiceHelper.newDynamicObject(CAS_FLOWCONFIRMLOG);
                fillCommonInfo(confirmLog);
                // 币别、银行账户
                confirmLog.set("currency",detailList.get(0).getDynamicObject("currency"));
                confirmLog.set("accountbank",detailList.get(0).getDynamicObject("accountbank"));
                // 操作类型
                confirmLog.set("optype", opType);
                // 操作单号  同一批标记或取消标记的日志 操作单号相同
                confirmLog.set("billno", number);
                DynamicObjectCollection entryEntity = confirmLog.getDynamicObjectCollection("entryentity");
                // 流水信息
                DynamicObject entry = entryEntity.addNew();
                fillDetailInfo(entry,transDetail);
                confirmLogs.add(confirmLog);
            }
            SaveServiceHelper.save(confirmLogs.toArray(new DynamicObject[0]));
        }catch(Exception e){
            logger.error("generate flow confirm log error：",e);
        }
    }

    /**
     * Header fields shared by all logs: audited status, current time, and the current user and
     * trace id from RequestContext. Logs are therefore created already audited.
     */
    private static void fillCommonInfo(DynamicObject confirmLog){
        confirmLog.set("billstatus", BillStatusEnum.AUDIT.getValue());
        confirmLog.set("optime", DateUtils.getCurrentTime());
        confirmLog.set("creator", RequestContext.get().getCurrUserId());
        confirmLog.set("traceid", RequestContext.get().getTraceId());
    }

    /**
     * Same header fields as the one-argument form, plus account and currency ids from the given
     * detail. A null detail leaves those two unset, which happens in saveAutoMatchLog when the
     * detail query returned nothing.
     */
    private static void fillCommonInfo(DynamicObject confirmLog, DynamicObject transDetail) {
        confirmLog.set("billstatus", BillStatusEnum.AUDIT.getValue());
        confirmLog.set("optime", DateUtils.getCurrentTime());
        confirmLog.set("creator", RequestContext.get().getCurrUserId());
        confirmLog.set("traceid", RequestContext.get().getTraceId());
        if(transDetail != null){
            confirmLog.set("accountbank",transDetail.getLong("accountbank"));
            confirmLog.set("currency",transDetail.getLong("currency"));
        }
    }

    /**
     * Takes account and currency ids from the first row only; an empty collection leaves both
     * fields unset. The currency stream collects to a list before findFirst, which yields the same
     * first element.
     */
    private static void fillAcctCurr(DynamicObject confirmLog, DynamicObjectCollection detailList) {
        Optional<Long> accountBankId = detailList.stream().map(e -> e.getLong("accountbank")).findFirst();
        Optional<Long> currencyId = detailList.stream().map(e -> e.getLong("currency")).collect(Collectors.toList()).stream().findFirst();
        accountBankId.ifPresent(aLong -> confirmLog.set("accountbank", aLong));
        currencyId.ifPresent(aLong -> confirmLog.set("currency", aLong));
    }

    /**
     * Fills an entry row for one transaction detail. bizobject is always bei_transdetail,
     * creditamount becomes recamount and debitamount becomes payamount. The detail needs company,
     * bizdate, id, billno, creditamount and debitamount loaded.
     */
    private static void fillDetailInfo(DynamicObject detailEntry, DynamicObject transDetail) {
        detailEntry.set("bizobject", "bei_transdetail");
        detailEntry.set("org",transDetail.get("company"));
        detailEntry.set("bizdate",transDetail.getDate("bizdate"));
        detailEntry.set("bizbillid",transDetail.getLong("id"));
        detailEntry.set("bizbillno",transDetail.getString("billno"));
        detailEntry.set("recamount",transDetail.getBigDecimal("creditamount"));
        detailEntry.set("payamount",transDetail.getBigDecimal("debitamount"));
    }

    /**
     * Writes match logs with the given opType. Params are split by how many share a
     * recedBillNumber. A number seen more than once gives a many-to-one log (one received bill,
     * several details). A number seen once gives a one-to-many log per detail. Example: A (bill X,
     * detail 1, 100), B (bill X, detail 2, 50) and C (bill Y, detail 1, 30) give one log with
     * details 1 and 2 plus bill X at 150, and one log with detail 1 at 30 plus bill Y at 30.
     */
    public static void saveAutoMatchLog(List<DynamicObject> transDetails, List<AutoMatchInfoParam> autoMatchInfoParams, String opType) {
        try{
            DynamicObjectCollection transDetailList = QueryServiceHelper.query("bei_transdetail",
                    "id,company,currency,accountbank,bizdate,billno,creditamount,debitamount",
                    new QFilter("id","in",transDetails.stream().map(detail -> detail.getLong("id")).collect(Collectors.toList())).toArray());
            List<DynamicObject> confirmLogs = new ArrayList<>(autoMatchInfoParams.size());
            // Count of params per received bill number. Each count is at least 1, so the filters
            // below (count > 1 and count == 1) put every param in exactly one branch.
            Map<String, Long> billNuberCount = autoMatchInfoParams.stream()
                    .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillNumber, Collectors.counting()));
            // 匹配结果关联的是 多对一（一个被参与关联单据 关联 多个匹配过来的流水)
            Map<Long, List<AutoMatchInfoParam>> manyToOneInfoMap = autoMatchInfoParams.stream().filter(param -> billNuberCount.get(param.getRecedBillNumber()) > 1)
                    .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillId));
            // Many-to-one params above are grouped by recedBillId; this map indexes queried
            // details by id for the one-to-many branch.
            Map<Long, List<DynamicObject>> idToDetailMap = transDetailList.stream().collect(Collectors.groupingBy(c -> c.getLong("id")));
            for(Map.Entry<Long, List<AutoMatchInfoParam>> entry : manyToOneInfoMap.entrySet()){
                List<AutoMatchInfoParam> matchInfoList = entry.getValue();
                DynamicObject confirmLog = BusinessDataServiceHelper.newDynamicObject(CAS_FLOWCONFIRMLOG);
                DynamicObjectCollection entryEntity = confirmLog.getDynamicObjectCollection("entryentity");
                AutoMatchInfoParam firstParam = matchInfoList.get(0);
                // The first param's detail supplies header account and currency plus the bill
                // row's org and date. An unmatched id falls back to the first queried detail.
                DynamicObject firstDetail = transDetailList.stream().filter(detail -> detail.getLong("id") == firstParam.getTransDetailId()).findFirst().orElseGet(() -> transDetailList.get(0));
                fillCommonInfo(confirmLog, firstDetail);
                // The first param's thisOpnumber is the billno for the whole group.
                confirmLog.set("billno", firstParam.getThisOpnumber());
                confirmLog.set("optype", opType);
                // entryentity
                for(AutoMatchInfoParam matchParam : matchInfoList){
                    // 流水明细
                    DynamicObject detailEntry = entryEntity.addNew();
                    // One detail row per param, in param order, each looked up by id with the same
                    // fallback. Two params on the same detail give two identical detail rows.
                    fillDetailInfo(detailEntry, transDetailList.stream().filter(detail -> detail.getLong("id") == matchParam.getTransDetailId()).findFirst().orElseGet(() -> transDetailList.get(0)));
                }
                DynamicObject bizBillEntry = entryEntity.addNew();
                fillBizAutoMatchInfo(bizBillEntry, firstDetail, firstParam);
                // Sums every param amount of the group into the single bill row. The first param's
                // direction picks the field: recamount for "rec", payamount otherwise. Example:
                // 100 + 50 with "rec" sets recamount 150.
                BigDecimal totalAmt = matchInfoList.stream().map(AutoMatchInfoParam::getAmount).reduce(BigDecimal.ZERO,BigDecimal::add);
                if("rec".equals(firstParam.getDirection())){
                    bizBillEntry.set("recamount", totalAmt);
                }else{
                    bizBillEntry.set("payamount", totalAmt);
                }
                confirmLogs.add(confirmLog);
            }

            // 匹配结果关联的是 一对多（一个流水 关联 被参与关联的多个单据，包括多个单据都关联同一个）
            Map<Long, List<AutoMatchInfoParam>> detailIdToInfoMap = autoMatchInfoParams.stream()
                    .filter(param -> billNuberCount.get(param.getRecedBillNumber()) == 1)
                    .collect(Collectors.groupingBy(AutoMatchInfoParam::getTransDetailId));
            // One log per detail for params whose bill number appears once.
            for(Map.Entry<Long, List<AutoMatchInfoParam>> entry : detailIdToInfoMap.entrySet()){
                Long detailId = entry.getKey();
                List<AutoMatchInfoParam> matchInfoList = entry.getValue();
                DynamicObject confirmLog = BusinessDataServiceHelper.newDynamicObject(CAS_FLOWCONFIRMLOG);
                DynamicObjectCollection entryEntity = confirmLog.getDynamicObjectCollection("entryentity");
                DynamicObject firstDetail = null;
                // firstDetail stays null when the query returned nothing, so fillCommonInfo leaves
                // account and currency unset.
                if(!transDetailList.isEmpty()){
                    firstDetail = idToDetailMap.get(detailId).get(0);
                }
                fillCommonInfo(confirmLog, firstDetail);
                AutoMatchInfoParam firstParam = matchInfoList.get(0);
                confirmLog.set("billno", firstParam.getThisOpnumber());
                confirmLog.set("optype", opType);
                // 流水明细
                DynamicObject detailEntry = entryEntity.addNew();
                // The detail row is filled from the caller's transDetails, not the queried rows.
                // Its recamount or payamount is then overwritten with the sum of this detail's
                // param amounts, chosen by the first param's direction. The other amount keeps the
                // detail's own value.
                fillDetailInfo(detailEntry, transDetails.stream().filter(detail -> detail.getLong("id") == detailId).findFirst().orElseGet(() -> transDetails.get(0)));
                BigDecimal totalAmt = matchInfoList.stream().map(AutoMatchInfoParam::getAmount).reduce(BigDecimal.ZERO,BigDecimal::add);
                if("rec".equals(firstParam.getDirection())){
                    detailEntry.set("recamount", totalAmt);
                }else{
                    detailEntry.set("payamount", totalAmt);
                }
                // entryentity
                for(AutoMatchInfoParam matchParam : matchInfoList){
                    // 参与关联单据
                    DynamicObject bizBillEntry = entryEntity.addNew();
                    // Each bill row takes org and date from the queried detail and its own param
                    // amount, placed by that param's direction.
                    DynamicObject detail = idToDetailMap.get(detailId).get(0);
                    fillBizAutoMatchInfo(bizBillEntry, detail, matchParam);
                    if("rec".equals(matchParam.getDirection())){
                        bizBillEntry.set("recamount", matchParam.getAmount());
                    }else{
                        bizBillEntry.set("payamount", matchParam.getAmount());
                    }
                }
                confirmLogs.add(confirmLog);
            }
            // Logs from both branches are saved together in one call.
            SaveServiceHelper.save(confirmLogs.toArray(new DynamicObject[0]));
        }catch(Exception e){
            logger.error("generate flow confirm log error：", e);
        }


    }

    /**
     * Writes CANCELMATCH logs for manual-style matches. Details are grouped by the ordered list of
     * their recedbillentry bill numbers, so details linked to the same bills in the same order
     * share one log. The same numbers in another order form a separate group. Each log lists the
     * group's details, then one row per bill number.
     */
    private static void saveHandMatchLog(List<DynamicObject> detailList, List<AutoMatchInfoParam> autoMatchInfoParams) {
        try {
            Map<List<String>, List<DynamicObject>> receredMap = detailList.stream().collect(Collectors.groupingBy(detail -> detail.getDynamicObjectCollection("recedbillentry").stream()
                    .map(billentry -> billentry.getString("e_recedbillnumber")).collect(Collectors.toList())));
            DynamicObjectCollection transDetailList = QueryServiceHelper.query("bei_transdetail",
                    "id,company,currency,accountbank,bizdate,billno,creditamount,debitamount",
                    new QFilter("id","in",detailList.stream().map(detail -> detail.getLong("id")).collect(Collectors.toList())).toArray());

            List<DynamicObject> confirmLogs = new ArrayList<>(receredMap.size());
            for(Map.Entry<List<String>, List<DynamicObject>> entry : receredMap.entrySet()){
                List<String> receredBillNos = entry.getKey();
                List<DynamicObject> receredDetails = entry.getValue();
                DynamicObject confirmLog = BusinessDataServiceHelper.newDynamicObject(CAS_FLOWCONFIRMLOG);
                // Header account and currency come from the first queried detail for every group,
                // not from this group's details.
                fillCommonInfo(confirmLog, transDetailList.get(0));
                // billno is the thisOpnumber of the first param matching the group's first bill
                // number, or "" when none matches.
                confirmLog.set("billno", autoMatchInfoParams.stream()
                        .filter(param -> param.getRecedBillNumber().equals(receredBillNos.get(0)))
                        .map(AutoMatchInfoParam::getThisOpnumber).findFirst().orElse(""));
                confirmLog.set("optype", FlowOperateTypeEnum.CANCELMATCH.getValue());
                DynamicObjectCollection entryEntity = confirmLog.getDynamicObjectCollection("entryentity");
                for(DynamicObject receredDetail : receredDetails){
                    // 流水明细
                    DynamicObject detailEntry = entryEntity.addNew();
                    fillDetailInfo(detailEntry, receredDetail);
                }
                for(String receredBillNo : receredBillNos){
                    // 参与关联单据
                    DynamicObject bizBillEntry = entryEntity.addNew();
                    // Param for this bill number, falling back to the first param. Org and date
                    // come from the first queried detail.
                    AutoMatchInfoParam autoMatchInfoParam = autoMatchInfoParams.stream().filter(param -> param.getRecedBillNumber().equals(receredBillNo))
                            .findFirst().orElseGet(() -> autoMatchInfoParams.get(0));
                    fillBizAutoMatchInfo(bizBillEntry, transDetailList.get(0), autoMatchInfoParam);
                    BigDecimal amount = autoMatchInfoParam.getAmount();
                    if("rec".equals(autoMatchInfoParam.getDirection())){
                        bizBillEntry.set("recamount", amount);
                    }else{
                        bizBillEntry.set("payamount", amount);
                    }
                    String recedBillType = autoMatchInfoParam.getRecedBillType();
                    // A zero param amount triggers a lookup of the bill itself, with the fields
                    // chosen by getSelectFieldStr for its type. The zero already written stays on
                    // whichever field the branches below do not overwrite.
                    if(amount.compareTo(BigDecimal.ZERO) == 0){
                        // 金额为0时 直接取业务单上的金额
                        DynamicObject bizBill = QueryServiceHelper.queryOne(recedBillType, getSelectFieldStr(autoMatchInfoParam), new QFilter("id","=", autoMatchInfoParam.getRecedBillId()).toArray());
                        if(bizBill != null){
                            // Exchange bills: traceType "buy" writes buyamount to recamount, any
                            // other value writes sellamount to payamount. The continue skips the
                            // generic branches, which read fields the exchange select does not
                            // load.
                            if("cas_exchangebill".equals(recedBillType)){
                                String traceType = autoMatchInfoParam.getTraceType();
                                BigDecimal buyAmount = bizBill.getBigDecimal("buyamount");
                                BigDecimal sellAmount = bizBill.getBigDecimal("sellamount");
                                if("buy".equals(traceType)){
                                    bizBillEntry.set("recamount", buyAmount);
                                }else{
                                    bizBillEntry.set("payamount", sellAmount);
                                }
                                continue;
                            }
                            // Transaction details copy both creditamount and debitamount. The
                            // listed payment-side types write amount to payamount. Any other type,
                            // such as cas_recbill or fca_transupbill, writes amount to recamount.
                            if("bei_transdetail".equals(recedBillType)){
                                bizBillEntry.set("recamount", bizBill.getBigDecimal("creditamount"));
                                bizBillEntry.set("payamount", bizBill.getBigDecimal("debitamount"));
                            }else if(StringUtils.equalsAny(recedBillType, "cas_paybill", "cas_agentpaybill", "fca_transdownbill", "ifm_transhandlebill")){
                                bizBillEntry.set("payamount", bizBill.getBigDecimal("amount"));
                            }else{
                                bizBillEntry.set("recamount", bizBill.getBigDecimal("amount"));
                            }
                        }
                    }
                }
                confirmLogs.add(confirmLog);
            }
            SaveServiceHelper.save(confirmLogs.toArray(new DynamicObject[0]));
        }catch(Exception e){
            logger.error("generate flow confirm log error：", e);
        }
    }

    /**
     * Fills a bill row from the received-bill type, number and id stored on a detail, with the
     * detail's org, date, and credit and debit as rec and pay amounts.
     */
    private static void fillBizBillInfo(DynamicObject bizBillEntry, DynamicObject transDetail) {
        bizBillEntry.set("bizobject", transDetail.getString("recedbilltype"));
        bizBillEntry.set("bizbillno", transDetail.getString("recedbillnumber"));
        bizBillEntry.set("bizbillid", transDetail.getLong("recedbillid"));
        bizBillEntry.set("org",transDetail.get("company"));
        bizBillEntry.set("bizdate",transDetail.getDate("bizdate"));
        bizBillEntry.set("recamount",transDetail.getBigDecimal("creditamount"));
        bizBillEntry.set("payamount",transDetail.getBigDecimal("debitamount"));
    }

    /**
     * Fills bill identity fields but no amounts. Types starting with cas_paybill get bizobject
     * from SourceBillTypeEnum.PAYBILL. Plain cas_paybill loads the bill's billtype id and maps it
     * through getPayBillType, while longer cas_paybill types are used as billtype directly.
     * Exchange bills get billtype as type + "_" + direction, for example cas_exchangebill_rec.
     */
    private static void fillBizAutoMatchInfo(DynamicObject bizBillEntry, DynamicObject transDetail, AutoMatchInfoParam autoMatchParam){
        if(autoMatchParam.getRecedBillType().startsWith("cas_paybill")){
            bizBillEntry.set("bizobject", SourceBillTypeEnum.PAYBILL.getValue());
            if ("cas_paybill".equals(autoMatchParam.getRecedBillType())) {
                // 根据付款单的billtype id区分付款单类型，未识别的类型后缀+otr
                DynamicObjectCollection payBill = QueryServiceHelper.query("cas_paybill", "id,billtype", new QFilter[]{new QFilter("id", "=", autoMatchParam.getRecedBillId())});
                // get(0) needs the pay bill to exist; an empty result throws, and the calling
                // saver catches and logs it.
                long billTypeId = payBill.get(0).getLong("billtype");
                String payBillType = getPayBillType(billTypeId);
                bizBillEntry.set("billtype", payBillType);
            }else{
                bizBillEntry.set("billtype", autoMatchParam.getRecedBillType());
            }
        }else{
            bizBillEntry.set("bizobject", autoMatchParam.getRecedBillType());
            if("cas_exchangebill".equals(autoMatchParam.getRecedBillType())){
                String direction = autoMatchParam.getDirection();
                // A missing direction is derived from traceType: "buy" means rec, any other value
                // means pay.
                if(EmptyUtil.isEmpty(direction)){
                    String traceType = autoMatchParam.getTraceType();
                    direction = "buy".equals(traceType) ? "rec" : "pay";
                }
                bizBillEntry.set("billtype", autoMatchParam.getRecedBillType() + "_" + direction);
            }
        }
        bizBillEntry.set("bizbillno", autoMatchParam.getRecedBillNumber());
        bizBillEntry.set("bizbillid", autoMatchParam.getRecedBillId());
        bizBillEntry.set("detailid",autoMatchParam.getRecedBillEntryId());
        // A null detail leaves org and bizdate unset.
        if(transDetail != null) {
            bizBillEntry.set("org", transDetail.get("company"));
            bizBillEntry.set("bizdate", transDetail.getDate("bizdate"));
        }
    }

    /**
     * 根据单据类型 获取单据类型业务标志
     */
    public static String getPayBillType(Long billTypeId){
        // Compares the id with the BillTypeConstants ids in this order and returns the first hit's
        // flag. An id matching none of them returns "cas_paybill_otr".
        if (BillTypeConstants.PAYBILL_SYN.equals(billTypeId)) {
            return SourceBillTypeEnum.PAYBILL_SYNONYM.getValue();
        } else if (BillTypeConstants.PAYBILL_CASH.equals(billTypeId)) {
            return SourceBillTypeEnum.PAYBILL_CASH.getValue();
        } else if (BillTypeConstants.PAYBILL_SPAN.equals(billTypeId)) {
            return "cas_paybill_spanmainpart";
        }else if (BillTypeConstants.PAYBILL_DCEP.equals(billTypeId)) {
            return SourceBillTypeEnum.PAYBILL_DCEP.getValue();
        } else if (BillTypeConstants.PAYBILL_PUR.equals(billTypeId)) {
            return "cas_paybill_pur";
        }else{
            return "cas_paybill_otr";
        }
    }

    /**
     * Builds the select list for the zero-amount lookup, aliasing each type's own fields to
     * accountbank, currency, org and amount so callers read one name per value. Exchange bills
     * instead alias basecurrency and buyingaccount and load buyamount and sellamount. Any type
     * without a case gets an empty string.
     */
    private static String getSelectFieldStr(AutoMatchInfoParam autoMatchInfoParam){
        String recedBillType = autoMatchInfoParam.getRecedBillType();
        String selectFieldStr = "";
        switch (recedBillType) {
            case "cas_paybill":
            case "ifm_transhandlebill":
                selectFieldStr =  "payeracctbank accountbank,currency,org,actpayamt amount";
                break;
            case "cas_agentpaybill":
                selectFieldStr =  "payeracctbank accountbank,currency,org,payamount amount";
                break;
            case "fca_transupbill":
            case "fca_transdownbill":
                selectFieldStr =  "accountbank,currency,company org,amount";
                break;
            case "cas_recbill":
                selectFieldStr =  "accountbank,currency,org,actrecamt amount";
                break;
            case "cas_exchangebill":
                selectFieldStr =  "basecurrency currency,buyingaccount accountbank,org,buyamount,sellamount";
                break;
        }
        return selectFieldStr;
    }
}
