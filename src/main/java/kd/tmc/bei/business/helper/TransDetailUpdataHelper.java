/*
 * Re-links accounted bank transaction details of the cash module to the business bills they fed,
 * rebuilds the per-bill update-info records, and recalculates the matched and unmatched amounts on
 * those bills, committing each stage in its own transaction. transDetailAndBillUpdata holds a
 * mutex, seeds the relate-other-flow flag on payment and receipt bills when no update-info record
 * exists yet, and then pages through transaction details by id. Each page goes through
 * updateTransDetails. getRecedBills finds linked bills from conversion tracking and the stored
 * receiving bill number. getUpdataInfoDetail and createUpdataInfoDetail turn zero-amount bill
 * entries into pending update-info records. getRecedBillsWithInfoDetails and updataRecedBill
 * recompute match amounts before saveUpdataInfo writes the bills and then the records.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.common.constants.BillTypeConstants;
import kd.tmc.bei.common.enums.SourceBillTypeEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;

/**
 * @Description: 重新匹配交易明细关联的业务单据，事务分段处理
 */
public class TransDetailUpdataHelper  {

    /**
     * Entity that holds one update-info record per bill entry still to be rematched; a record with
     * isupsucess "0" is pending, and the first run seeds bill flags only while this entity has no
     * rows at all.
     */
    private static final String UPDATAINFODETAIL = "bei_updatainfodetail";
    /**
     * Fixed key passed with the entity and task name to MutexServiceHelper; request and release
     * must use the same three values.
     */
    private static final String PKID = "20221018000000000";
    private final static Log logger = LogFactory.getLog(TransDetailUpdataHelper.class);

    /*** 一次性从数据库中取数据的数量 */
    private static final int MAXSIZE = 100;

    /**
     * Runs the whole rematch under the mutex and releases it in finally even when a step throws.
     * Each pass takes up to 999 pending transaction details with ids above the last one seen, and
     * passes go on until a pass finds neither details nor pending update-info records, or until
     * the counter passes 50000.
     */
    public static void transDetailAndBillUpdata() {
        try {
            // Taken before any read, so two runs of the task cannot page over the same details at
            // once.
            MutexServiceHelper.request(PKID, "bei_transdetail_cas", "TransDetailUpdataTask");
            // exists with a null filter asks whether the entity has any row at all, so the flag
            // seeding below runs only while no update-info record has ever been saved.
            Boolean isUpdateBusinessBill = !QueryServiceHelper.exists(UPDATAINFODETAIL, null);
            /*** 如果更新信息不存在，则更新付款单和收款单的关联对方流水标识 */
            if (isUpdateBusinessBill) {
                /*** 更新付款单的关联对方流水标识 */
                updataPaymentBill();

                /*** 更新收款单的关联对方流水标识 */
                updataReceivingBill();
            }

            // i only caps the number of passes; beginId is the keyset cursor, and because each
            // page is ordered by id it ends on the largest id read.
            int i = 0;
            Long beginId =0L;
            do {
                i++;
                logger.info("getUpdataTransDetail------------------------------1");

                /*** 交易明细ID */
                List<Long> idList = new ArrayList(10);
                /*** 待更新的交易明细 */
                List<DynamicObject> tUpdataTransDetails = new ArrayList(10);
                // Only accounted details not yet marked processed are picked; getUpdataInfoDetail
                // sets isupsucess to "1" and the saved value keeps a detail out of later pages.
                QFilter tQFilter = new QFilter("receredtype", "=", ReceredtypeEnum.ACCOUNTED.getValue());
                tQFilter.and("isupsucess", "=", "0");

                // Joins the match field keys with commas, for example [a, b, c] gives "a,b,c"; an
                // empty key list falls back to "id".
                String selectfields = AutoMatchHelper.getMatchFieldKeys().stream().reduce((s1, s2) -> String.join(",",s1,s2)).orElse("id");
                QFilter idFilter = new QFilter("id", ">", beginId);
                // Reads only ids, ordered by id, at most 999 rows, all with id greater than the
                // cursor.
                DataSet queryDataSet = QueryServiceHelper.queryDataSet("bei", "bei_transdetail_cas", "id", new QFilter[]{idFilter,tQFilter}, "id", 999);

                // The ids are read from a copy and both data sets are then closed, so no query
                // cursor stays open across the saves below.
                DataSet getTranDetailId = queryDataSet.copy();
                Iterator<Row> tranDetailIter = getTranDetailId.iterator();
                while (tranDetailIter.hasNext()) {
                    Row tranDetailRow = tranDetailIter.next();
                    idList.add(tranDetailRow.getLong("id"));
                    // Moves the cursor forward; on an empty page it keeps its old value and only
                    // pending update-info records can keep the loop going.
                    beginId = tranDetailRow.getLong("id");
                }
                getTranDetailId.close();
                queryDataSet.close();

                /*** 对交易明细中的引用单据进行重新匹配 */
                if (idList.size() > 0) {
                    QFilter idInFilter = new QFilter("id", "in", idList.toArray());
                    // Loads the full detail objects for the page, with the fields that
                    // getRecedBills, getUpdataInfoDetail and the entry helpers read.
                    DynamicObject[] tdIdsList = BusinessDataServiceHelper.load("bei_transdetail_cas", "id,billno,recedbilltype,recedbillnumber,isupsucess,currency,"
                                    + "debitamount,creditamount,"
                                    + selectfields
                            , new QFilter[]{idInFilter});
                    if (tdIdsList != null && tdIdsList.length > 0) {
                        logger.info("getUpdataTransDetail------------------------------2");
                        /*** 已经取出的明细的集合 */
                        tUpdataTransDetails.addAll(Arrays.asList(tdIdsList));
                    }
                }

                /*** 更新交易明细及待处理的更新信息，然后进行保存 */
                List<DynamicObject> tUpdataInfoDetails = updateTransDetails(tUpdataTransDetails);

                /*** 如果两个合集都是空，则停止循环 */
                if (tUpdataTransDetails.isEmpty()
                        && tUpdataInfoDetails.isEmpty()) {
                    break;
                }
            } while (i <= 50000);
        } catch (Exception e) {
            // The stack trace is logged and the same exception rethrown, so the caller still sees
            // the failure after the mutex is released.
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw e;
        } finally {
            // Always frees the mutex taken at the start, whether the loop ended normally or threw.
            MutexServiceHelper.release(PKID, "bei_transdetail_cas", "TransDetailUpdataTask");
        }
    }

    /**
     * @Description 更新交易明细及待处理的更新信息，然后进行保存
     */
    public static List<DynamicObject> updateTransDetails(List<DynamicObject> tUpdataTransDetails) {
        // Stage one runs only for a non-empty page and commits the details together with their new
        // update-info records; stage two always runs and loads every pending update-info record,
        // including those just saved, so records left pending by an earlier failed run are retried
        // here. The returned list is empty only when nothing was pending, which the caller uses to
        // stop.
        if (!tUpdataTransDetails.isEmpty()) {
            //获取更新信息
            List<DynamicObject> tUpdataInfoDetail = getUpdataInfoDetail(tUpdataTransDetails);

            //保存
            saveTransDetails(tUpdataTransDetails, tUpdataInfoDetail);
        }

        /*** 未处理的更新信息 */
        List<DynamicObject> tUpdataInfoDetails = getUpdataInfoDetails();
        /*** 通过更新信息获取对应的业务单据 */
        if (!tUpdataInfoDetails.isEmpty()) {
            // Besides loading and recalculating the bills, this sets isupsucess "1" on every
            // record in the list in memory; the flag reaches the database only through
            // saveUpdataInfo.
            Map<String, List<DynamicObject>> tRecedBillsMap = getRecedBillsWithInfoDetails(tUpdataInfoDetails);

            // Bills are saved before the records, so if a bill save throws, the records stay
            // pending in the database and are picked up again on a later pass or run.
            saveUpdataInfo(tRecedBillsMap, tUpdataInfoDetails);
        }

        // The same list object loaded above, now flagged in memory as processed.
        return tUpdataInfoDetails;
    }

    /**
     * 更新收款单的关联对方流水标识
     */
    private static void updataReceivingBill() {
        // Picks receipt bills whose payer is an organization and whose payer id equals the bill's
        // own org, comparing two columns with sqlExpress.
        logger.info("updataReceivingBill------------------------------1");
        /*** 查询收款单 ,付款方为本组织时*/
        QFilter tQFilter = new QFilter("payertype", "=", "bos_org")
                .and(QFilter.sqlExpress("org", "=", "fpayerid"));

        updataBill(tQFilter,"cas_recbill");
    }

    /**
     * 更新付款单的关联对方流水标识
     */
    private static void  updataPaymentBill () {
        // Picks payment bills that either have the synonym bill type, or pay an organization equal
        // to the bill's own org while not having the cash bill type.
        logger.info("updataPaymentBill------------------------------1");
        /*** 单据类型为PAYBILL_SYN的付款单 */
        QFilter tQFilter1 = new QFilter("billtype", "=", BillTypeConstants.PAYBILL_SYN);

        /*** 收款方为本组织且非暂收的付款单 */
        QFilter tQFilter2 = new QFilter("payeetype", "=", "bos_org")
                .and(QFilter.sqlExpress("org", "=", "fpayeeid"))
                .and("billtype", "!=", BillTypeConstants.PAYBILL_CASH);

        // The two filters are combined with or, so a bill passing either one gets its flag reset.
        QFilter tQFilter = tQFilter1.or(tQFilter2);

        updataBill(tQFilter,"cas_paybill");

    }

    /**
     * Writes relateotherflow on each bill matching the filter from its org's parameter, page by
     * page. A page holds up to MAXSIZE rows, 100, ordered by id, and every page is written in its
     * own new transaction before the next one is read; the loop ends on the first page that yields
     * no rows.
     */
    private static void updataBill(QFilter tQFilter1,String entityName){
        logger.info(String.format("updata {%s}------------------------------1",entityName));
        Long id = 0L;
        String selectProperties = "id,org.id orgid,relateotherflow,billno";
        String order = "id";
        AppParam appParam = new AppParam();
        appParam.setAppId(TmcAppEnum.CAS.getId());

        // Resolved once and used to build the skeleton objects that carry only id and
        // relateotherflow for SaveServiceHelper.update.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);

        List<DynamicObject> dynamicObjectCollections = new ArrayList<>();
        // id is the keyset cursor; it ends each page on the largest bill id read, and the next
        // page asks for ids above it.
        while (true) {
            Set<Long> orgIdList = new HashSet();

            /*** 过滤条件 */
            QFilter idFilter = new QFilter("id", ">", id);

            // The filter from the caller is applied together with the id cursor on every page.
            DataSet queryDataSet = QueryServiceHelper.queryDataSet("cas", entityName, selectProperties, new QFilter[]{idFilter,tQFilter1}, order, MAXSIZE);
            // The page is read twice, first for org ids and then to build objects, so each read
            // uses its own copy of the same data set.
            DataSet getOrgId = queryDataSet.copy();
            Iterator<Row> orgIdIter = getOrgId.iterator();
            while (orgIdIter.hasNext()) {
                Row orgIdRow = orgIdIter.next();
                orgIdList.add(orgIdRow.getLong("orgid"));
                // Also advances the cursor while the org ids are collected.
                id = orgIdRow.getLong("id");
            }
            getOrgId.close();

            /*** 通过组织Id，查询组织参数列表集合 */
            Map<String, String> sysParamMaps = getSysParamByOrgId(orgIdList);

            // Second read of the same page; orgid is turned into a string so it matches the string
            // keys returned by getSysParamByOrgId.
            DataSet buildResult = queryDataSet.copy();
            Iterator<Row> buildIter = buildResult.iterator();
            while (buildIter.hasNext()) {
                Row buildRow = buildIter.next();
                String orgId = buildRow.get("orgid").toString();
                String objSys = sysParamMaps.get(orgId);
                // A fresh object with only id and relateotherflow set, so the update writes just
                // that flag and leaves the other columns of the bill alone.
                DynamicObject dynamicObject = new DynamicObject(entityType);
                dynamicObject.set("id",buildRow.getLong("id"));
                // An org missing from the parameter map counts as "0", for example an org whose
                // parameter map came back null.
                String trueOrFalse = objSys == null ? "0" : objSys;/*** 组织参数：业务单据是否关联对方流水[0:否1:是] */
                dynamicObject.set("relateotherflow",trueOrFalse);

                dynamicObjectCollections.add(dynamicObject);

                if (dynamicObject.getBoolean("relateotherflow")) {
                    logger.info("\u4e1a\u52a1\u5355\u636e\u9700\u8981\u5339\u914d\u5bf9\u65b9\u6d41\u6c34\uff0c\u5355\u636e\u7f16\u53f7\uff1a"+buildRow.getString("billno"));
                }
            }
            buildResult.close();
            queryDataSet.close();

            // The list was cleared after the last write, so it is empty only when the page had no
            // rows, which ends the paging.
            if (dynamicObjectCollections.size() <= 0) {
                break;
            }

            // A new transaction per page commits each page on its own, so a later failure does not
            // undo pages already written.
            try (TXHandle tx = TX.requiresNew()) {
                logger.info(String.format("updata {%s}------------------------------3",entityName));

                SaveServiceHelper.update(dynamicObjectCollections.toArray(new DynamicObject[0]));
            }
            // Cleared so the next page starts empty and the empty check above can end the loop.
            dynamicObjectCollections.clear();

            logger.info(String.format("updata {%s}------------------------------4",entityName));
        }
    }

    /**
     * 保存业务单据及更新信息
     */
    private static void saveUpdataInfo(Map<String, List<DynamicObject>> tRecedBillsMap, List<DynamicObject> tUpdataInfoDetail) {
        // Each bill type is saved in its own new transaction and the records are saved last in
        // another one. A failure in one type rolls back only that type, leaves types already saved
        // committed, and stops before the records, which stay pending.
        logger.info("saveUpdataInfo");

        for (Map.Entry<String, List<DynamicObject>> tRecedBillMap : tRecedBillsMap.entrySet()) {
            // Map iteration order decides which bill types are already committed when a later type
            // fails.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    save(tRecedBillMap.getValue());
                } catch (Exception e) {
                    // Marks the rollback before the handle closes, then rethrows so the records
                    // are not saved.
                    tx.markRollback();
                    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    throw e;
                }
            }
        }

        // Runs only after every bill type has saved, so a record is marked processed only when its
        // bill was written.
        try (TXHandle tx = TX.requiresNew()) {
            save(tUpdataInfoDetail);
        }
    }

    /**
     * 交易明细进行保存
     */
    private static void saveTransDetails(List<DynamicObject> tUpdataTransDetails, List<DynamicObject> tUpdataInfoDetail) {
        logger.info("saveTransDetails");

        // Details and their new records are committed or rolled back together, so a detail is
        // never stored as processed without its records.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                save(tUpdataTransDetails);
                save(tUpdataInfoDetail);
            } catch (Exception e) {
                tx.markRollback();
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                throw e;
            }
        }
    }

    /**
     * Saves the list in slices of MAXSIZE * 500 = 50000 objects, working from the end back to the
     * start; a null or empty list saves nothing.
     */
    private static void save(List<DynamicObject> tSaveList) {
        logger.info("save");
        if (tSaveList != null
                && !tSaveList.isEmpty()) {
            int endIndex = tSaveList.size();
            int startIndex;
            do {
                // For 120000 objects the slices are [70000,120000), [20000,70000), then [0,20000);
                // the loop stops once a slice starts at 0.
                startIndex = Math.max(0, endIndex - MAXSIZE * 500);
                SaveServiceHelper.save(tSaveList.subList(startIndex, endIndex).toArray(new DynamicObject[0]));
                endIndex = startIndex;
            } while (startIndex != 0);
        }
    }

    /**
     * Maps each org id, as a string, to "1" or "0" from its cash app parameter. Orgs are read in
     * batches of MAXSIZE * 2 = 200 from the back of the list, so 450 orgs give [250,450),
     * [50,250), [0,50). An org whose parameter map is null is left out of the result.
     */
    private static Map<String, String> getSysParamByOrgId(Set<Long> orgIdSet) {
        /*** key：为组织id,value：0或1 */
        Map<String, String> resultMap = new HashMap(orgIdSet.size());
        if (orgIdSet != null
                && !orgIdSet.isEmpty()) {
            AppParam appParam = new AppParam();
            appParam.setAppId(TmcAppEnum.CAS.getId());

            List<Long> orgIdList = new ArrayList<>(orgIdSet.size());
            orgIdList.addAll(orgIdSet);

            int endIndex = orgIdList.size();
            int startIndex;
            do {
                // Each batch is copied into a new list before the call, so the call does not hold
                // a subList view of orgIdList.
                startIndex = Math.max(0, endIndex - MAXSIZE * 2);
                /*** key：为组织id,value:组织id对应的参数值集合 */
                Map<String, Map<String, Object>> sysParamMaps = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(appParam,
                        new ArrayList<>(orgIdList.subList(startIndex, endIndex)));

                for (Map.Entry<String, Map<String, Object>> entry : sysParamMaps.entrySet()) {
                    /*** 组织id */
                    String orgId = entry.getKey();
                    Map<String, Object> value = entry.getValue();
                    // Skipping leaves the org absent, and updataBill then reads it as "0".
                    if(null == value){
                        continue;
                    }
                    /*** 开关的唯一编码 */
                    Object objSys  = value.get("cs1047");
                    // A missing parameter gives "0"; a present one is cast to Boolean, so true
                    // gives "1" and false gives "0".
                    String trueOrFalse = objSys == null ? "0" : ((Boolean)objSys) ? "1" : "0";/*** 组织参数：业务单据是否关联对方流水[0:否1:是] */
                    resultMap.put(orgId, trueOrFalse);
                }

                endIndex = startIndex;
            } while (startIndex != 0);
        }

        return resultMap;
    }

    /**
     * 获取未处理的更新信息
     */

    private static List<DynamicObject> getUpdataInfoDetails() {
        logger.info("getUpdataInfoDetails------------------------------1");
        /*** 未处理的更新信息 */
        List<DynamicObject> tUpdataInfoDetails = new ArrayList(10);

        // Loads every pending record in one call, with no page size, so the list holds all of them
        // at once.
        QFilter tQFilter = new QFilter("isupsucess", "=", "0");
        // Selects every property of the update-info entity, joined by commas, so the records can
        // be saved back whole.
        String fields = EntityMetadataCache.getDataEntityType(UPDATAINFODETAIL).getProperties().stream().map(o -> o.getName()).reduce((s1, s2) -> String.join(",", s1, s2)).orElse("id");
        DynamicObject[] tdIdsList = BusinessDataServiceHelper.load(UPDATAINFODETAIL, fields, tQFilter.toArray());
        if (tdIdsList != null && tdIdsList.length > 0) {
            logger.info("getUpdataInfoDetails------------------------------2");
            tUpdataInfoDetails.addAll(Arrays.asList(tdIdsList));
        }

        return tUpdataInfoDetails;
    }

    /**
     * 通过更新信息获取对应的业务单据
     */
    private static Map<String, List<DynamicObject>> getRecedBillsWithInfoDetails(List<DynamicObject> tUpdataInfoDetail) {
        // Groups the pending records by bill type into sets of bill ids, so a bill named by
        // several records is loaded and recalculated once. Each record needs a non-null
        // recedbilltype, because Collectors.groupingBy rejects null keys.
        logger.info("getRecedBillsWithInfoDetails------------------------------1");
        /*** 按单据类型分组的业务单据ID */
        Map<String, Set<Long>> recedbillMap = tUpdataInfoDetail.stream().collect(Collectors.groupingBy(o -> o.getString("recedbilltype"),Collectors.mapping(o -> o.getLong("recedbillid"),Collectors.toSet())));

        logger.info("getRecedBillsWithInfoDetails------------------------------2");

        Map<String, List<DynamicObject>> recedbillsMap = new HashMap(recedbillMap.size());

        // For each type, loads the full bills by id with that type's metadata and stores the
        // recalculated list under the type name.
        recedbillMap.entrySet().forEach(o -> recedbillsMap.put(o.getKey(),updataRecedBill(o.getKey(), BusinessDataServiceHelper.load(o.getValue().toArray(), EntityMetadataCache.getDataEntityType(o.getKey())))));

        logger.info("getRecedBillsWithInfoDetails------------------------------3");

        /*** 更新信息标记为已处理 */
        tUpdataInfoDetail.forEach(o -> o.set("isupsucess", "1"));

        // The records were flagged "1" in memory just above; the map is saved bill type by bill
        // type in saveUpdataInfo.
        return recedbillsMap;
    }

    /**
     * Recalculates match state on loaded bills in place, by type. Each side passes its unmatched
     * amount twice and its matched amount to getMatchAmount, and initMatchAmount writes the result
     * into that side's amount, flag and message fields. Bills of a type not listed here come back
     * unchanged.
     */
    private static List<DynamicObject> updataRecedBill(String recedbilltype, DynamicObject[] recedbills) {
        logger.info("updataRecedBill------------------------------" + recedbilltype);


        // Receipt bills always update the receipt side; the payment side is updated only when
        // relateotherflow is set.
        if ("cas_recbill".equals(recedbilltype)) {
            Arrays.stream(recedbills).forEach(o -> {
                /*** 收款情况更新 */
                Map<String, Object> tMatchResult = AutoMatchHelper.getMatchAmount(
                        o.getBigDecimal("unmatchamountrec"), o.getBigDecimal("matchamountrec"), o.getBigDecimal("unmatchamountrec"));
                AutoMatchHelper.initMatchAmount(o, tMatchResult,
                        "matchamountrec", "unmatchamountrec", "matchflag","matchflagmsg");

                /*** 是否关联对方流水 */
                if (o.getBoolean("relateotherflow")) {
                    /*** 付款情况更新 */
                    tMatchResult = AutoMatchHelper.getMatchAmount(
                            o.getBigDecimal("unmatchamountpay"), o.getBigDecimal("matchamountpay"), o.getBigDecimal("unmatchamountpay"));
                    AutoMatchHelper.initMatchAmount(o, tMatchResult,
                            "matchamountpay", "unmatchamountpay", "matchflag","matchflagmsg");
                }

            });
        } else if ("cas_paybill".equals(recedbilltype)) {
            // Subtypes were mapped to cas_paybill in createUpdataInfoDetail, so all payment bill
            // variants come through this branch.
            Arrays.stream(recedbills).forEach(o -> {
                /*** 暂收类型且业务类型为cashin的付款单 */
                if (Long.compare(BillTypeConstants.PAYBILL_CASH, o.getLong("billtype.id")) == 0
                        && "cashin".equals(o.getString("businesstype"))) {
                    /*** 暂收付款单 */
                    /*** 收款情况更新 */
                    Map<String, Object> tMatchResult =
                            AutoMatchHelper.getMatchAmount(
                                    o.getBigDecimal("unmatchamountrec"), o.getBigDecimal("matchamountrec"), o.getBigDecimal("unmatchamountrec"));
                    // A cash-type payment bill with business type cashin updates only its receipt
                    // side.
                    AutoMatchHelper.initMatchAmount(o, tMatchResult,
                            "matchamountrec", "unmatchamountrec", "matchflag","matchflagmsg");

                } else {
                    /*** 非暂收付款单 */
                    /*** 付款情况更新 */
                    Map<String, Object> tMatchResult =
                            AutoMatchHelper.getMatchAmount(
                                    o.getBigDecimal("unmatchamountpay"), o.getBigDecimal("matchamountpay"), o.getBigDecimal("unmatchamountpay"));
                    // Any other payment bill updates its payment side first.
                    AutoMatchHelper.initMatchAmount(o, tMatchResult,
                            "matchamountpay", "unmatchamountpay", "matchflag","matchflagmsg");

                    // The receipt side is added only when the bill relates to the other party's
                    // flow, the flag set by updataBill.
                    if (o.getBoolean("relateotherflow")) {
                        /*** 收款情况更新 */
                        tMatchResult =
                                AutoMatchHelper.getMatchAmount(
                                        o.getBigDecimal("unmatchamountrec"), o.getBigDecimal("matchamountrec"), o.getBigDecimal("unmatchamountrec"));
                        AutoMatchHelper.initMatchAmount(o, tMatchResult,
                                "matchamountrec", "unmatchamountrec", "matchflag","matchflagmsg");
                    }
                }
            });
        } else if ("cas_agentpaybill".equals(recedbilltype)) {
            // The header amounts are updated first, then each row of the "entry" collection with
            // the entry-prefixed fields; this type keeps its message in matcherrmsg.
            Arrays.stream(recedbills).forEach(o -> {
                /*** 主单匹配情况更新 */
                Map<String, Object> tMatchResult =
                        AutoMatchHelper.getMatchAmount(
                                o.getBigDecimal("unmatchamount"), o.getBigDecimal("matchamount"), o.getBigDecimal("unmatchamount"));
                AutoMatchHelper.initMatchAmount(o, tMatchResult,
                        "matchamount", "unmatchamount", "matchflag","matcherrmsg");

                // Rows are recalculated on their own, so a row's match state does not depend on
                // the header result.
                o.getDynamicObjectCollection("entry").forEach(entry -> {
                    /*** 分录匹配情况更新 */
                    Map<String, Object> tEntryMatchResult =
                            AutoMatchHelper.getMatchAmount(
                                    entry.getBigDecimal("entryunmatchamount"), entry.getBigDecimal("entrymatchamount"), entry.getBigDecimal("entryunmatchamount"));
                    AutoMatchHelper.initMatchAmount(entry, tEntryMatchResult,
                            "entrymatchamount", "entryunmatchamount", "entrymatchflag","entrymatcherrmsg");
                });


            });
        } else if (SourceBillTypeEnum.EXCHANGEBILL.getValue().equals(recedbilltype)) {
            // Buy, sell and fee sides are each updated, then MatchAmountDealHelper runs on the
            // same object after all three sides are set.
            Arrays.stream(recedbills).forEach(o -> {
                Map<String, Object> tMatchResult =
                        AutoMatchHelper.getMatchAmount(
                                o.getBigDecimal("buyunmatchamount"), o.getBigDecimal("buymatchamount"), o.getBigDecimal("buyunmatchamount"));
                AutoMatchHelper.initMatchAmount(o, tMatchResult,
                        "buymatchamount", "buyunmatchamount", "buymatchflag","buymatchflagmsg");

                tMatchResult =
                        AutoMatchHelper.getMatchAmount(
                                o.getBigDecimal("sellunmatchamount"), o.getBigDecimal("sellmatchamount"), o.getBigDecimal("sellunmatchamount"));
                // The sell side comes second and reuses the tMatchResult variable.
                AutoMatchHelper.initMatchAmount(o, tMatchResult,
                        "sellmatchamount", "sellunmatchamount", "sellmatchflag","sellmatchflagmsg");

                tMatchResult =
                        AutoMatchHelper.getMatchAmount(
                                o.getBigDecimal("feeunmatchamount"), o.getBigDecimal("feematchamount"), o.getBigDecimal("feeunmatchamount"));
                AutoMatchHelper.initMatchAmount(o, tMatchResult,
                        "feematchamount", "feeunmatchamount", "feematchflag","feematchflagmsg");

                /*** 更新外汇买卖单的匹配信息 */
                MatchAmountDealHelper.updataExchangeBill(o);
            });
        }
        else if ("fca_transupbill".equals(recedbilltype)) {
            // Same header-then-rows pattern as the agent payment bill, but over the "entrys"
            // collection.
            Arrays.stream(recedbills).forEach(o -> {
                Map<String, Object> tMatchResult =
                        AutoMatchHelper.getMatchAmount(
                                o.getBigDecimal("unmatchamount"), o.getBigDecimal("matchamount"), o.getBigDecimal("unmatchamount"));
                AutoMatchHelper.initMatchAmount(o, tMatchResult,
                        "matchamount", "unmatchamount", "matchflag","matcherrmsg");

                o.getDynamicObjectCollection("entrys").forEach(entry -> {

                    /*** 分录匹配情况更新 */
                    Map<String, Object> tEntryMatchResult =
                            AutoMatchHelper.getMatchAmount(
                                    entry.getBigDecimal("entryunmatchamount"), entry.getBigDecimal("entrymatchamount"), entry.getBigDecimal("entryunmatchamount"));
                    AutoMatchHelper.initMatchAmount(entry, tEntryMatchResult,
                            "entrymatchamount", "entryunmatchamount", "entrymatchflag","entrymatcherrmsg");
                });
            });
        }
        else if ("fca_transdownbill".equals(recedbilltype)) {
            // Same pattern as the branch above, for the transfer-down type.
            Arrays.stream(recedbills).forEach(o -> {
                Map<String, Object> tMatchResult =
                        AutoMatchHelper.getMatchAmount(
                                o.getBigDecimal("unmatchamount"), o.getBigDecimal("matchamount"), o.getBigDecimal("unmatchamount"));
                AutoMatchHelper.initMatchAmount(o, tMatchResult,
                        "matchamount", "unmatchamount", "matchflag","matcherrmsg");

                o.getDynamicObjectCollection("entrys").forEach(entry -> {

                    /*** 分录匹配情况更新 */
                    Map<String, Object> tEntryMatchResult =
                            AutoMatchHelper.getMatchAmount(
                                    entry.getBigDecimal("entryunmatchamount"), entry.getBigDecimal("entrymatchamount"), entry.getBigDecimal("entryunmatchamount"));
                    AutoMatchHelper.initMatchAmount(entry, tEntryMatchResult,
                            "entrymatchamount", "entryunmatchamount", "entrymatchflag","entrymatcherrmsg");
                });
            });
        }
        else if ("ifm_transhandlebill".equals(recedbilltype)) {
            // Only the payment side is updated for this type.
            Arrays.stream(recedbills).forEach(o -> {
                Map<String, Object> tMatchResult =
                        AutoMatchHelper.getMatchAmount(
                                o.getBigDecimal("unmatchamountpay"), o.getBigDecimal("matchamountpay"), o.getBigDecimal("unmatchamountpay"));
                AutoMatchHelper.initMatchAmount(o, tMatchResult,
                        "matchamountpay", "unmatchamountpay", "matchflag", "matchflagmsg");

            });
        }

        // Returns every loaded bill, changed or not, as a new list.
        return Arrays.stream(recedbills).collect(Collectors.toList());
    }

    /**
     * 获取更新信息
     */

    private static List<DynamicObject> getUpdataInfoDetail(List<DynamicObject> tUpdataTransDetails) {
        // Adds a zero-amount bill entry for every linked bill a detail does not reference yet,
        // builds update-info records from its zero-amount entries, and marks the detail "1". A
        // null list gives an empty result.
        logger.info("getUpdataInfoDetail------------------------------1");
        /*** 需要更新的信息 */
        List<DynamicObject> tUpdataInfoList = new ArrayList(10);

        // tRecedBillsMap has a key for every detail in the list because getRecedBills puts one per
        // detail, even an empty map, so the get below does not return null.
        if (tUpdataTransDetails != null) {
            /*** 从交易明细中获取关联的单据集合 */
            Map<Long, Map<String, DynamicObjectCollection>> tRecedBillsMap = getRecedBills(tUpdataTransDetails);

            logger.info("getUpdataInfoDetail------------------------------2");

            for (DynamicObject tUpdataTransDetail : tUpdataTransDetails) {
                Long tTransDetailId = tUpdataTransDetail.getLong("id");
                logger.info("getUpdataInfoDetail------------------------------" + tTransDetailId);
                logger.info("getUpdataInfoDetail------------------------------" + tUpdataTransDetail.getString("billno"));

                /*** 是否支出 */
                boolean ispay = BigDecimal.ZERO.compareTo(tUpdataTransDetail.getBigDecimal("debitamount")) != 0;
                /*** 获取关联的单据集合 */

                Map<String, DynamicObjectCollection> tRecedBills = tRecedBillsMap.get(tTransDetailId);

                // ispay is true when debitamount is nonzero; for an exchange bill it picks "sell"
                // for a debit and "buy" otherwise, and every other type passes a null direction.
                tRecedBills.entrySet().stream().forEach(entry -> {
                    /*** 外汇买卖单按收支方向区分买卖 */
                    String amttype = SourceBillTypeEnum.EXCHANGEBILL.getValue().equals(entry.getKey()) ? ispay ? "sell" : "buy" : null;

                    /*** 存在判断 */
                    entry.getValue().stream().forEach(o -> {
                        // A bill already present in the detail's entries is skipped, so running
                        // the task again does not duplicate entries.
                        List<DynamicObject> tRecedBillEntry = AutoMatchHelper.getRecedBillEntry(tUpdataTransDetail, o.getLong("id"));
                        /*** 分录中不存在该单据时 */
                        if (tRecedBillEntry == null
                                || tRecedBillEntry.size() < 1) {
                            /*** 将关联单据添加至分录行 */
                            AutoMatchHelper.setRecedBillEntry(tUpdataTransDetail, entry.getKey(), o.getString("billno"), o.getLong("id"), null, amttype, BigDecimal.ZERO);

                        }

                    });
                });

                // New entries were added with zero amount, so createUpdataInfoDetail below makes
                // records for them as well as for older zero-amount entries.
                logger.info("getUpdataInfoDetail------------------------------3");

                // Records are built before the detail is flagged, and both are saved together in
                // saveTransDetails.
                List<DynamicObject> tUpdataInfoDetail = createUpdataInfoDetail(tUpdataTransDetail);
                if (tUpdataInfoDetail != null && !tUpdataInfoDetail.isEmpty()) {
                    /*** 加入集合 */
                    tUpdataInfoList.addAll(tUpdataInfoDetail);
                }

                /*** 标记明细已处理 */
                tUpdataTransDetail.set("isupsucess", "1");
            }
        }

        return tUpdataInfoList;

    }

    /**
     * Builds one pending update-info record for each recedbillentry row whose e_amount equals
     * zero; rows with any other amount give no record, and a null collection gives an empty list.
     */
    private static List<DynamicObject> createUpdataInfoDetail(DynamicObject tUpdataTransDetail) {
        logger.info("createUpdataInfoDetail");
        DynamicObjectCollection recedbillentrys = tUpdataTransDetail.getDynamicObjectCollection("recedbillentry");
        /*** 需要更新的信息 */
        List<DynamicObject> tUpdataInfoList;
        if (recedbillentrys != null) {
            /*** 需要更新信息的单据集合 */
            tUpdataInfoList = new ArrayList(recedbillentrys.size());
            String recedbilltype = null;
            for (DynamicObject recedbillentry : recedbillentrys) {
                // The double negation keeps only rows whose amount compares equal to zero, so an
                // amount of 0.00 counts and 500 does not.
                if (!(BigDecimal.ZERO.compareTo(recedbillentry.getBigDecimal("e_amount")) != 0)) {
                    DynamicObject tUpdataInfoDetail = BusinessDataServiceHelper.newDynamicObject(UPDATAINFODETAIL);
                    tUpdataInfoDetail.set("id", DB.genLongId(UPDATAINFODETAIL));/*** 初始化信息 */
                    tUpdataInfoDetail.set("transdetailid", tUpdataTransDetail.getLong("id"));/*** 交易明细id */
                    tUpdataInfoDetail.set("transdetailnumber", tUpdataTransDetail.getString("billno"));/*** 交易明细编号 */
                    tUpdataInfoDetail.set("recedbilltype", recedbillentry.getString("e_recedbilltype"));/*** 接收单据类型 */
                    tUpdataInfoDetail.set("recedbillnumber", recedbillentry.getString("e_recedbillnumber"));/*** 接收单据编号 */
                    tUpdataInfoDetail.set("recedbillid", recedbillentry.getLong("e_recedbillid"));/*** 接收单据 */
                    tUpdataInfoDetail.set("currency", tUpdataTransDetail.getLong("currency.id"));/*** 币种 */
                    tUpdataInfoDetail.set("amount", recedbillentry.getBigDecimal("e_amount"));/*** 金额 */
                    tUpdataInfoDetail.set("isupsucess", "0");/*** 是否处理成功 指定为“0否” */

                    // Payment bill subtypes are stored as cas_paybill, so updataRecedBill finds
                    // them under one key; an entry typed cas_paybill_cash ends up as cas_paybill.
                    recedbilltype = recedbillentry.getString("e_recedbilltype");
                    /*** 付款单的各类子类型统一按付款单处理 **/
                    if (Arrays.asList("cas_paybill_synonym", "cas_paybill_cash", "cas_paybill_spanmainpart").contains(recedbilltype)) {
                        recedbilltype = "cas_paybill";
                    }
                    tUpdataInfoDetail.set("recedbilltype", recedbilltype);/*** 接收单据类型 */

                    // Each record gets a new id from DB.genLongId and starts pending.
                    tUpdataInfoList.add(tUpdataInfoDetail);
                }
            }
        } else {
            /*** 需要更新信息的单据集合 */
            tUpdataInfoList = new ArrayList(0);
        }

        return tUpdataInfoList;
    }

    /**
     * 从交易明细中获取关联的单据集合
     */
    private static Map<Long, Map<String, DynamicObjectCollection>> getRecedBills(List<DynamicObject> tUpdataTransDetails) {
        // Builds, for each detail id, a map from bill type to the matching bills with only id and
        // billno. It uses both links from conversion tracking and the detail's stored receiving
        // bill number.
        logger.info("getRecedBills------------------------------1");
        /*** 业务单据类型 */
        List<String> busnessBillList = Arrays.asList("cas_recbill", "cas_paybill", "cas_agentpaybill",
                /*** 资金移交单 */
                "fca_transupbill", "fca_transdownbill",
                /*** 银行调拨 */
                "ifm_transhandlebill"
                /*** 外汇买卖 */
                , SourceBillTypeEnum.EXCHANGEBILL.getValue());

        // Maps each bill type's main table id to its type name; a type whose table definition
        // fails to load is logged and left out, so its tracked links are dropped below.
        ConvertDataService reader = new ConvertDataService();
        /*** key值为单据主表ID，value值为单据类型 */
        Map<Long, String> busnessBillMap = new HashMap(busnessBillList.size());
        for (String busnessBill : busnessBillList) {
            try {
                TableDefine tableDefine = reader.loadTableDefine(busnessBill, busnessBill);
                if (tableDefine != null) {
                    busnessBillMap.put(tableDefine.getTableId(), busnessBill);
                }
            } catch (Exception e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }


        // The same detail ids are looked up as sources under three entities and the results
        // merged, so links made from any of the three are found.
        Long[] tUpdataTransDetailIds = tUpdataTransDetails.stream().map(o1 -> o1.getLong("id")).toArray(Long[]::new);
        Map<Long, List<BFRow>> transTargetBills = BFTrackerServiceHelper.findDirtTargetBills("bei_transdetail_cas", tUpdataTransDetailIds);
        Map<Long, List<BFRow>> payTargetBills = BFTrackerServiceHelper.findDirtTargetBills("bei_intelpay", tUpdataTransDetailIds);
        Map<Long, List<BFRow>> recTargetBills = BFTrackerServiceHelper.findDirtTargetBills("bei_intelrec", tUpdataTransDetailIds);
        // mergerMap joins the row lists of ids found in more than one lookup.
        Map<Long, List<BFRow>> targetBills = mergerMap(transTargetBills, payTargetBills);
        targetBills = mergerMap(targetBills, recTargetBills);
        /*** tracker关联的交易明细对应的单据集合 */
        Map<Long, Map<String, Set<Long>>> tDirtTargetBillsMap = new HashMap<>(tUpdataTransDetails.size());

        Map<Long, Set<Long>> targetBillEntryMap = null;
        Map<String, Set<Long>> tDirtTargetBillMap = null;
        /*** key值为交易明细ID，value值为单据ID集合 */
        for (Map.Entry<Long, List<BFRow>> targetBillEntry : targetBills.entrySet()) {
            /*** 只要busnessBillList包含的单据 */
            targetBillEntry.getValue().removeIf(o1 -> !busnessBillMap.containsKey(o1.getId().getMainTableId()));
            // After dropping rows from tables not in the type map, the remaining rows are grouped
            // by main table id into sets of bill ids, which also drops duplicate ids.
            targetBillEntryMap = targetBillEntry.getValue().stream().collect(Collectors.groupingBy(k -> k.getId().getMainTableId(), Collectors.mapping(o1 -> o1.getId().getBillId(), Collectors.toSet())));
            tDirtTargetBillMap = new HashMap<>(targetBillEntryMap.size());
            /*** key值为单据类型，value值为单据ID集合 */
            for (Map.Entry<Long, Set<Long>> targetBill : targetBillEntryMap.entrySet()) {
                // Turns table ids into type names; every key left here is in busnessBillMap
                // because of the removeIf above.
                tDirtTargetBillMap.put(busnessBillMap.get(targetBill.getKey()), targetBill.getValue());
            }
            logger.info("\u4ea4\u6613\u660e\u7ec6\u5173\u8054\u7684\u5355\u636e\u7c7b\u578b\uff1a" + tDirtTargetBillMap.values().toString());
            tDirtTargetBillsMap.put(targetBillEntry.getKey(), tDirtTargetBillMap);
        }

        Map<Long, Map<String, DynamicObjectCollection>> result = new HashMap(tUpdataTransDetails.size());

        // Every detail gets an entry in the result, even one with no linked bills, which
        // getUpdataInfoDetail relies on.
        for (DynamicObject tUpdataTransDetail : tUpdataTransDetails) {
            Long tTransDetailId = tUpdataTransDetail.getLong("id");
            logger.info("\u4ea4\u6613\u660e\u7ec6ID\uff1a" + tTransDetailId.toString());

            /*** 获取tracker关联的交易明细对应的单据集合 */

            Map<String, Set<Long>> recedbillsMap = tDirtTargetBillsMap.get(tTransDetailId);

            String recedbilltype = tUpdataTransDetail.getString("recedbilltype");
            String recedbillnumber = tUpdataTransDetail.getString("recedbillnumber");

            QFilter billno = null;
            // A blank or null number adds no number filter, so only tracked links are searched.
            if (recedbillnumber != null && recedbillnumber.trim().length() > 0) {
                logger.info("\u4ea4\u6613\u660e\u7ec6\u5b58\u5728\u63a5\u6536\u5355\u636e\u7c7b\u578b\uff1a" + recedbilltype + "\u63a5\u6536\u5355\u636e\u7f16\u53f7\uff1a" + recedbillnumber);
                billno = new QFilter("billno", "=", recedbillnumber);
            }
            Map<String, DynamicObjectCollection> targetBillresults = new HashMap<>();
            DynamicObjectCollection recedbills = null;
            for (String busnessBillType : busnessBillList) {
                /*** ID集合 */
                Set<Long> recedbillIdSet = new HashSet<>();
                if (recedbillsMap != null
                        && recedbillsMap.containsKey(busnessBillType)) {
                    recedbillIdSet.addAll(recedbillsMap.get(busnessBillType));
                }

                /*** 既没有关联单据也没有接收单据编号时跳过 */
                if (recedbillIdSet.size() < 1 && billno == null) {
                    continue;
                }

                // The bill-number condition is joined with or, so a non-blank number is tried
                // against every listed bill type; for links {11} on receipt bills and number X,
                // receipt bills match id 11 or billno X and the other six types match billno X.
                QFilter tQFilter = new QFilter("id", "in", recedbillIdSet);
                if (billno != null){
                    tQFilter.or(billno);
                }
                /*** 查询关联单据 */
                try {
                    // A failed query is treated as no result for that type, and the other types
                    // are still queried.
                    recedbills = QueryServiceHelper.query(busnessBillType, "id,billno", tQFilter.toArray());
                }catch (Exception e){
                    /*** 查询失败时忽略该单据类型 */
                    recedbills = null;
                }
                // Only types with at least one bill are kept, so getUpdataInfoDetail sees only
                // non-empty collections.
                if (recedbills != null
                        && !recedbills.isEmpty()) {
                    targetBillresults.put(busnessBillType, recedbills);
                }
            }

            logger.info("getRecedBills------------------------------2");

            result.put(tTransDetailId, targetBillresults);
        }

        return result;
    }

    /**
     * Merges two tracking result maps by detail id; when either side is null or empty the other is
     * returned as is, and when both are, a new empty map is returned.
     */
    private static Map<Long, List<BFRow>> mergerMap(
            Map<Long, List<BFRow>> aDirtTargetBills,
            Map<Long, List<BFRow>> bDirtTargetBills) {

        if (aDirtTargetBills == null
                || aDirtTargetBills.isEmpty()) {
            if (bDirtTargetBills == null
                    || bDirtTargetBills.isEmpty()) {
                return new HashMap<>(0);
            } else {
                return bDirtTargetBills;
            }
        } else {
            if (bDirtTargetBills == null
                    || bDirtTargetBills.isEmpty()) {
                return aDirtTargetBills;
            } else {
                /*** 合并两组关联单据 */
                Map<Long, List<BFRow>> aResult = new HashMap<>(aDirtTargetBills);
                Map<Long, List<BFRow>> bResult = new HashMap<>(bDirtTargetBills);

                // For {1:[r1]} as a and {1:[r2], 2:[r3]} as b the result is {1:[r2, r1], 2:[r3]};
                // ids only in a keep a's list.
                for (Map.Entry<Long, List<BFRow>> setEntry : bResult.entrySet()) {
                    List<BFRow> aList = setEntry.getValue();
                    if (aResult.containsKey(setEntry.getKey())) {
                        // Appends a's rows into b's own list object, so b's input list also gains
                        // them.
                        aList.addAll(aResult.get(setEntry.getKey()));
                    }
                    aResult.put(setEntry.getKey(), aList);
                }
                // aResult now holds every id from a plus every merged id, so putting it over
                // bResult leaves each id from either map once.
                bResult.putAll(aResult);
                return bResult;
            }
        }
    }
}
