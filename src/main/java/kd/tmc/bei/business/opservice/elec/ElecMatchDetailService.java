/*
 * Matches the unmatched electronic receipts ("bei_elecreceipt") of one bank account to transaction
 * details ("bei_transdetail"). It pairs them first by equal receipt number, then runs a rule
 * comparison through CompareApi for the receipts left over. doMatchDetail picks the batches,
 * doMatch pairs each batch and setMatchReceipt copies fields between the paired records. The pairs
 * collect in two lists that grow in step, so index i of receiptList belongs with index i of
 * detailList, and they are saved in small transactions. Exact matching must run before rule
 * matching, because it fills matchDetailIds and the rule step uses it to skip details that are
 * already paired.
 */
package kd.tmc.bei.business.opservice.elec;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.bei.business.helper.CasBotpHelper;
import kd.tmc.bei.business.helper.ElecMatchCheckHelper;
import kd.tmc.bei.business.helper.HandMatchServiceHelper;
import kd.tmc.bei.common.enums.ReceiptMatchTypeEnum;
import kd.tmc.bei.common.enums.SourceBillTypeEnum;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.common.compare.api.CompareApi;
import kd.tmc.fbp.common.compare.api.impl.CompareApiImpl;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description 明细匹配
 */
public class ElecMatchDetailService {
    private static final Log logger = LogFactory.getLog(ElecMatchDetailService.class);

    /**
     * Most receipts handled by one doMatch call, and also the count above which receipts are split
     * by business date.
     */
    private int onceCount = 200;

    /**
     * Number of detail ids passed to one CompareApi call during rule matching.
     */
    private static final int RULE_COMPARE_BATCH = 100;
    /**
     * Detail fields loaded for rule matching; it includes the matchreceiptentry fields so the
     * relation rows can be written before saving.
     */
    private static final String SELECT_DETAIL = "id,company,accountbank,currency,"
            + "creditamount,debitamount,description,oppunit,oppbanknumber,oppbank,bizdate,"
            + "receiptno,matchreceiptentry,matchreceiptentry.e_receiptno,matchreceiptentry.e_receiptid,"
            + "ismatchereceipt,bankcheckflag";

    /**
     * Always sets success to true on operationResult. When the account has no unmatched receipts,
     * it attaches an error-level info with the message display turned off instead of failing.
     */
    public void doMatchDetail(DynamicObject accountBank, OperationResult operationResult) {

        long acctId = accountBank.getLong("id");
        List<OperateErrorInfo> errorInfos = new ArrayList<>();
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        // The SQL conditions mirror getReceiptFilter (not matched, receipt number not a single
        // space), so the count agrees with the rows selected below.
        int totalCount = this.getReceiptCount(acctId);

        logger.info("do Mathch Detail：" + totalCount + " acctId " + acctId);

        if (totalCount > 0) {
            // For example, 150 receipts (≤ 200) go through one doMatch call, while 450 take the
            // per-date path.
            if (totalCount <= this.onceCount) {
                // 数量不超过单次上限时，一次性匹配全部未匹配的电子回单
                this.doMatch(acctId, this.getReceiptFilter(acctId));
            } else {
                List<Long> receiptIdList = new ArrayList<>();
                // 选择未匹配的电子回单，然后按照日期排序
                try (DataSet receiptSet = QueryServiceHelper.queryDataSet(this.getClass() + " match",
                        "bei_elecreceipt", "id,receiptno,bizdate", this.getReceiptFilter(acctId).toArray(), "bizdate,creditamount,debitamount")) {
                    // 按bizdate分组进行匹配
                    Iterator<Row> receiptRows = receiptSet.iterator();
                    // Holds the date of the current group; rows come sorted by bizdate, so each
                    // day's rows arrive together.
                    Date bizdate = null;
                    while (receiptRows.hasNext()) {
                        Row receiptRow = receiptRows.next();
                        if (bizdate == null) {
                            bizdate = receiptRow.getDate("bizdate");
                        }
                        // isSameDay compares calendar days, so different times on the same day
                        // stay in one group.
                        if (DateUtils.isSameDay(bizdate, receiptRow.getDate("bizdate"))) {
                            // 如果日期相同就放在同一组
                            receiptIdList.add(receiptRow.getLong("id"));
                        } else {
                            // A new date closes the previous group, which is matched before the
                            // list is cleared; clearing only after the call returns keeps the
                            // partition views used inside doMatchBizDate valid.
                            this.doMatchBizDate(acctId, receiptIdList);
                            receiptIdList.clear();
                            bizdate = receiptRow.getDate("bizdate");
                            receiptIdList.add(receiptRow.getLong("id"));
                        }
                    }
                    // The loop only flushes a group when the date changes, so the last day is
                    // matched here.
                    if (receiptIdList.size() > 0) {
                        this.doMatchBizDate(acctId, receiptIdList);
                    }
                }
            }
        } else {
            operateErrorInfo.setLevel(ErrorLevel.Error);
            operateErrorInfo.setMessage(new BeiBizResource().getNoUnmatChreceipt());
            operateErrorInfo.setPkValue(acctId);
            errorInfos.add(operateErrorInfo);
        }

        // Both branches report success; the error case only attaches the "no unmatched receipt"
        // info without showing it.
        if (errorInfos.size() > 0) {
            operationResult.setSuccess(true);
            operationResult.setAllErrorInfo(errorInfos);
            operationResult.setShowMessage(false);
        } else {
            operationResult.setSuccess(true);
        }
    }

    /**
     * Splits one day's receipt ids into chunks of onceCount, for example 450 ids into 200, 200 and
     * 50, and runs doMatch on each chunk with an "id in" filter.
     */
    private void doMatchBizDate(long acctId, List<Long> receiptIdList) {
        List<List<Long>> receiptPart = Lists.partition(receiptIdList, this.onceCount);
        for (int i = 0; i < receiptPart.size(); i++) {
            QFilter receiptFilter = new QFilter("id", "in", receiptPart.get(i));
            this.doMatch(acctId, receiptFilter);
        }
    }

    /**
     * Loads the receipts chosen by receiptFilter, pairs them with details, saves the pairs and
     * then flags the related pay bills. Does nothing but log when the filter finds no receipt.
     */
    private void doMatch(long acctId, QFilter receiptFilter) {
        //查询需要被匹配的电子回单
        DynamicObject[] receiptColl = BusinessDataServiceHelper.load("bei_elecreceipt",
                "id,company,accountbank,currency,"
                        + "creditamount,debitamount,description,oppunit,oppbanknumber,oppbank,amount,creditdebitflag,"
                        + "bizdate,receiptno,ismatch,transdetailid,bankcheckflag,matchdetailentry,matchdetailentry.e_transdetailid"
                        + ",matchdetailentry.e_bankcheckflag,matchtype,matcher,matchtime,fileflag,uploadfilename,datasource,accno,accname,bankname,"
                        + "recno,recname,recbankname",
                receiptFilter.toArray(), "bizdate,creditamount,debitamount");

        if (receiptColl.length > 0) {
            // 电子回单list
            List<DynamicObject> receiptList = new ArrayList<>(receiptColl.length);
            //交易明细list
            List<DynamicObject> detailList = new ArrayList<>(receiptColl.length);
            // 电子回单Map
            Map<Object, DynamicObject> receiptMap = new HashMap<>(16);
            // 已匹配到的明细id
            List<Object> matchDetailIds = new ArrayList<>(receiptColl.length);
            // Ids of "cas_paybill" bills found for paired details; they are flagged only after all
            // pairs are saved.
            Set<Long> matchRelatedBizBillSet = new HashSet<>(receiptColl.length);
            // 查询交易明细数据
            QFilter detailFilter = this.getDetailFilter(acctId);
            // The non-blank receipt numbers narrow the detail load. If every number is blank, the
            // filter keeps only the getDetailFilter conditions, so all unmatched details of the
            // account are loaded.
            Set<String> receiptnoSet = Arrays.stream(receiptColl).map(t -> t.getString("receiptno")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(receiptnoSet)) {
                detailFilter.and("receiptno", "in", receiptnoSet);
            }
            DynamicObject[] detailColl = BusinessDataServiceHelper.load("bei_transdetail",
                    "id,company,accountbank,currency,"
                            + "creditamount,debitamount,description,oppunit,oppbanknumber,oppbank,bizdate,"
                            + "receiptno,matchreceiptentry,matchreceiptentry.e_receiptno,matchreceiptentry.e_receiptid,"
                            + "ismatchereceipt,bankcheckflag",
                    detailFilter.toArray(), "bizdate,creditamount,debitamount");

            if (detailColl.length > 0) {
                // 遍历电子回单
                for (int i = 0; i < receiptColl.length; i++) {
                    DynamicObject receipt = receiptColl[i];
                    String detailno = receipt.getString("receiptno");
                    List<DynamicObject> matchedDetailList = new ArrayList<>(4);
                    // 遍历交易明细数据，按回单编号精确匹配
                    for (int j = 0; j < detailColl.length; j++) {
                        DynamicObject detail = detailColl[j];
                        String detailid = detail.getString("receiptno");
                        // The first detail whose receipt number equals the receipt's number is
                        // taken, and the break stops the search.
                        if (detailid.compareTo(detailno) == 0) {
                            // 采集的流水（明细）
                            matchedDetailList.add(detail);
                            break;
                        }
                    }
                    // For an exact pair, the detail id goes into matchDetailIds so
                    // ruleMatchReceipt will not offer it again, and receipt and detail are added
                    // at the same index of their lists.
                    if (!matchedDetailList.isEmpty()) {
                        DynamicObject detail = matchedDetailList.get(0);
                        // 设置匹配数据
                        setMatchReceipt(receipt, detail, ReceiptMatchTypeEnum.ACCURATE.getValue());
                        Set<Long> billIds = this.checkBizBillGetReceipt("cas_paybill",
                                "bei_transdetail", detail.getLong("id"), detail.getString("bankcheckflag"));
                        if (!billIds.isEmpty()) {
                            matchRelatedBizBillSet.addAll(billIds);
                        }
                        receiptList.add(receipt);
                        detailList.add(detail);
                        matchDetailIds.add(detail.getPkValue());
                    } else {
                        // Receipts without an exact pair are keyed by primary key for rule
                        // matching.
                        receiptMap.put(receipt.getPkValue(), receipt);
                    }
                }
                receiptColl = null;
                detailColl = null;
            } else {
                // 没有可精确匹配的交易明细时，全部电子回单参与规则匹配
                receiptMap = Arrays.stream(receiptColl).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity(), (p, q) -> p));
            }

            // 用规则匹配的交易明细和电子回单
            this.ruleMatchReceipt(acctId, receiptMap, matchDetailIds, receiptList, detailList, matchRelatedBizBillSet);

            // Both lists are split into chunks of 5 at the same positions, so chunk i of receipts
            // belongs with chunk i of details; for example 12 pairs give chunks of 5, 5 and 2,
            // each saved with up to 3 attempts.
            if (receiptList.size() > 0 && detailList.size() > 0) {
                List<List<DynamicObject>> receiptPart = Lists.partition(receiptList, 5);
                List<List<DynamicObject>> detailPart = Lists.partition(detailList, 5);
                for (int i = 0; i < receiptPart.size(); i++) {
                    this.updateReceiptDetail(receiptPart.get(i), detailPart.get(i), 3);
                }
            }
            if (!matchRelatedBizBillSet.isEmpty()) {
                // Runs after all saves and passes false for every collected pay bill id.
                ElecMatchCheckHelper.setBizBillGetReceipt("cas_paybill", matchRelatedBizBillSet, false);
            }
        } else {
            logger.info("doMatch acctId:" + acctId + " , receiptColl is empty");
        }
    }

    /**
     * Saves one chunk of receipts and then its details in a new transaction. On an exception it
     * rolls back and calls itself again with one attempt fewer, so retryNum 3 means attempts with
     * 3, 2 and 1. After the last failure it stops without throwing.
     */
    private void updateReceiptDetail(List<DynamicObject> receipts, List<DynamicObject> details, int retryNum) {
        boolean failed = false;
        try (TXHandle tx = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(receipts.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                // Only the final attempt logs the exception; earlier failures stay silent because
                // another attempt follows.
                if (1 == retryNum) {
                    logger.error(e);
                }
                failed = true;
            }
        }
        // 事务关闭后再重试
        if (failed && retryNum - 1 > 0) {
            this.updateReceiptDetail(receipts, details, retryNum - 1);
        }
    }

    /**
     * Rule matching for receipts without an exact pair. It collects unmatched detail ids in the
     * receipts' date window and drops those already paired in this run. It compares them in
     * batches of RULE_COMPARE_BATCH and stops early once every receipt has found a detail.
     */
    private void ruleMatchReceipt(long acctId, Map<Object, DynamicObject> receiptMap, List<Object> matchDetailIds, List<DynamicObject> receiptList, List<DynamicObject> detailList, Set<Long> matchRelatedBizBillSet) {
        if (CollectionUtils.isEmpty(receiptMap.keySet())) {
            return;
        }
        List<Object> details = new ArrayList<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryTransDetail", "bei_transdetail", "id", this.getRuleDetailFilter(acctId, receiptMap.values()).toArray(), "bizdate,creditamount,debitamount")) {
            while (ds.hasNext()) {
                Row r = ds.next();
                // matchDetailIds holds the primary keys of exactly paired details, so those ids
                // are left out here.
                if (!matchDetailIds.contains(r.getLong("id"))) {
                    details.add(r.getLong("id"));
                }
            }
        }
        logger.info("ruleMatchReceipt acctId:" + acctId + " , detail size:" + details.size());
        if (CollectionUtils.isEmpty(details)) {
            return;
        }
        // A copy of the receipt ids; doCompare removes each matched id, so later batches only see
        // receipts that are still open.
        ArrayList<Object> receipts = new ArrayList<>(receiptMap.keySet());
        List<List<Object>> detailPart = Lists.partition(details, RULE_COMPARE_BATCH);
        for (int i = 0; i < detailPart.size() && !CollectionUtils.isEmpty(receipts); i++) {
            this.doCompare(receipts, detailPart.get(i), receiptMap, receiptList, detailList, matchRelatedBizBillSet);
        }
    }

    /**
     * Asks CompareApi to compare receipt ids with detail ids and takes the first source and first
     * target id of each result as one pair. Matched receipt ids are removed from receiptIds. The
     * details are then loaded, take the receipt's number and are paired with match type PARSE.
     */
    private void doCompare(List<Object> receiptIds, List<Object> detailIds, Map<Object, DynamicObject> receiptMap, List<DynamicObject> receiptList, List<DynamicObject> detailList, Set<Long> matchRelatedBizBillSet) {
        CompareApi compareApi = new CompareApiImpl();
        List<CompareResult> list = compareApi.compare(receiptIds, detailIds, "bei_elecreceipt", "bei_transdetail", "company");
        Map<Object, DynamicObject> tranReceiptMap = new HashMap<>(list.size());
        for (CompareResult compareResult : list) {
            Set<Object> elecIdSet = compareResult.getSrcIdSet();
            Set<Object> tranIdSet = compareResult.getTarIdSet();
            if (elecIdSet.size() > 0 && tranIdSet.size() > 0) {
                Object elecId = elecIdSet.iterator().next();
                Object tranId = tranIdSet.iterator().next();
                DynamicObject receipt = receiptMap.get(elecId);
                // Skips results whose receipt is not in this batch's map or whose detail id is
                // null.
                if (ObjectUtils.anyNull(receipt, tranId)) {
                    continue;
                }
                if (tranId instanceof Long) {
                    // Keyed by detail id, so if two results name the same detail, the later
                    // receipt replaces the earlier one; only Long ids are kept, matching the
                    // primary keys looked up below.
                    tranReceiptMap.put(tranId, receipt);
                    receiptIds.remove(elecId);
                }
            }
        }
        if (CollectionUtils.isEmpty(tranReceiptMap.keySet())) {
            return;
        }
        QFilter qFilter = new QFilter("id", "in", tranReceiptMap.keySet());
        DynamicObject[] detailColl = BusinessDataServiceHelper.load("bei_transdetail", SELECT_DETAIL, qFilter.toArray(), "receiptno");
        for (DynamicObject detail : detailColl) {
            DynamicObject receipt = tranReceiptMap.get(detail.getPkValue());
            // The detail takes the receipt's number before pairing, so both saved records carry
            // the same receipt number.
            detail.set("receiptno", receipt.get("receiptno"));
            setMatchReceipt(receipt, detail, ReceiptMatchTypeEnum.PARSE.getValue());
            Set<Long> billIds = this.checkBizBillGetReceipt("cas_paybill",
                    "bei_transdetail", detail.getLong("id"), detail.getString("bankcheckflag"));
            if (!billIds.isEmpty()) {
                matchRelatedBizBillSet.addAll(billIds);
            }
            receiptList.add(receipt);
            detailList.add(detail);
        }
    }

    /**
     * @description 将匹配到的数据进行字段赋值
     */
    private void setMatchReceipt(DynamicObject receipt, DynamicObject detail, String matchType) {
        receipt.set("ismatch", "1");
        //币别
        receipt.set("currency", (receipt.getDynamicObject("currency") == null) ? detail.getDynamicObject("currency") : receipt.getDynamicObject("currency"));
        //记录交易明细的id和bankcheckflag
        DynamicObjectCollection matchdetailentry = receipt.getDynamicObjectCollection("matchdetailentry");
        // Each pairing appends a new row with the detail's id and bank check flag; existing rows
        // are kept.
        DynamicObject entry = matchdetailentry.addNew();
        entry.set("e_transdetailid", detail.getLong("id"));
        entry.set("e_bankcheckflag", detail.getString("bankcheckflag"));

        // 根据交易明细的借贷金额设置回单金额和借贷标识
        BigDecimal debitamount = detail.getBigDecimal("debitamount");
        BigDecimal creditamount = detail.getBigDecimal("creditamount");

        // 匹配后如果是回单文件，直接使用交易明细的借贷双方
        if (ElecMatchCheckHelper.checkReceiptIsFile(receipt)) {
            receipt.set("debitamount", debitamount);
            receipt.set("creditamount", creditamount);
        }
        // The amount is always positive, and the sign decides the flag. For example, debit 100
        // gives 100 and "1"; debit -50 gives 50 and "2"; debit 0 and credit -30 gives 30 and "1";
        // debit 0 and credit 80 gives 80 and "2"; both zero give 0 and "2".
        if (debitamount.compareTo(BigDecimal.ZERO) > 0) {
            receipt.set("amount", debitamount);
            receipt.set("creditdebitflag", "1");
        } else if (debitamount.compareTo(BigDecimal.ZERO) < 0) {
            receipt.set("amount", debitamount.abs());
            receipt.set("creditdebitflag", "2");
        } else if (creditamount.compareTo(BigDecimal.ZERO) < 0) {
            receipt.set("amount", creditamount.abs());
            receipt.set("creditdebitflag", "1");
        } else {
            receipt.set("amount", creditamount);
            receipt.set("creditdebitflag", "2");
        }
        ElecMatchCheckHelper.setFieldValue(detail, receipt);
        // The counterparty fields keep the receipt's own value and are filled from the detail only
        // when empty.
        receipt.set("oppunit", EmptyUtil.isEmpty(receipt.getString("oppunit")) ? detail.getString("oppunit") : receipt.getString("oppunit"));
        receipt.set("oppbanknumber", EmptyUtil.isEmpty(receipt.getString("oppbanknumber")) ? detail.getString("oppbanknumber") : receipt.getString("oppbanknumber"));
        receipt.set("oppbank", EmptyUtil.isEmpty(receipt.getString("oppbank")) ? detail.getString("oppbank") : receipt.getString("oppbank"));
        // The description is taken from the detail when the receipt has none or when the receipt
        // file came from the bank.
        receipt.set("description", (EmptyUtil.isEmpty(receipt.getString("description")) || BeiHelper.isReceiptFileFromBank(receipt)) ? detail.getString("description") : receipt.getString("description"));
        // Unlike the fields above, the bank check flag is always overwritten with the detail's
        // value.
        receipt.set("bankcheckflag", detail.getString("bankcheckflag"));
        receipt.set("matchtype", matchType);
        // Records the current user and the current time as matcher and match time.
        receipt.set("matcher", RequestContext.get().getCurrUserId());
        receipt.set("matchtime", new Date());
        // Once saved, this flag keeps the detail out of getDetailFilter and getRuleDetailFilter,
        // which both require "0".
        detail.set("ismatchereceipt", "1");
        // 更新交易明细--匹配关联关系
        HandMatchServiceHelper.setMatchReceiptEntry(detail, receipt.getLong("id"), receipt.getString("receiptno"));
    }

    /**
     * Counts unmatched receipts with numbers for the account through raw SQL on the TMC route; it
     * returns 0 when no row comes back.
     */
    private int getReceiptCount(long acctId) {
        String sql = "select count(*) as count from t_bei_elecreceipt where faccountbankid=? and fismatch='0' and freceiptno<>' '";
        int totalCount = DB.query(DBRouteConst.TMC, sql, new Object[]{acctId}, new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws Exception {
                int count = 0;
                while (rs.next()) {
                    count = (rs.getInt("count"));
                }
                return count;
            }
        });
        return totalCount;
    }

    /**
     * Details available for exact matching: not yet matched, same account, isnoreceipt "0" and a
     * non-empty receipt number.
     */
    private QFilter getDetailFilter(long acctId) {
        QFilter filter = new QFilter("ismatchereceipt", "=", "0");
        filter.and("accountbank", "=", acctId);
        filter.and("isnoreceipt", "=", "0");
        filter.and("receiptno", "<>", "");
        return filter;
    }


    /**
     * Looser than getDetailFilter: there is no isnoreceipt condition, and the receipt number only
     * has to be not null. The bizdate window runs from the earliest to the latest receipt date,
     * for example from the 3rd to the 5th, with the end passed through getDataFormat. If no
     * receipt has a bizdate, there is no date limit.
     */
    private QFilter getRuleDetailFilter(long acctId, Collection<DynamicObject> receipts) {
        QFilter filter = new QFilter("ismatchereceipt", "=", "0");
        filter.and("accountbank", "=", acctId);
        filter.and("receiptno", "is not null", null);
        Optional<Date> maxOpt = receipts.stream().map(t -> t.getDate("bizdate")).filter(Objects::nonNull).max(Date::compareTo);
        Optional<Date> minOpt = receipts.stream().map(t -> t.getDate("bizdate")).filter(Objects::nonNull).min(Date::compareTo);
        if (maxOpt.isPresent() && minOpt.isPresent()) {
            Date startTime = minOpt.get();
            Date endTime = maxOpt.get();
            endTime = DateUtils.getDataFormat(endTime, false);
            filter.and("bizdate", ">=", startTime).and("bizdate", "<=", endTime);
        }
        return filter;
    }


    /**
     * Unmatched receipts of the account whose number is not a single space; the same conditions as
     * the SQL in getReceiptCount.
     */
    private QFilter getReceiptFilter(long acctId) {
        QFilter filter = new QFilter("accountbank", "=", acctId);
        filter.and("ismatch", "=", "0");
        filter.and("receiptno", "<>", " ");
        return filter;
    }

    /**
     * @description 交易明细匹配到电子回单的情况下，查找关联的业务单据
     */
    public Set<Long> checkBizBillGetReceipt(String billFormId, String detailBillFormId, Long detailId, String bankCheckFlag) {
        Set<Long> checkResultSet = new HashSet<>(2);
        // 先按单据转换关系查找下游单据
        Set<Long> destBillIds = CasBotpHelper.getDestBillBySrcBill(detailId, detailBillFormId, billFormId);
        if (destBillIds != null && !destBillIds.isEmpty()) {
            checkResultSet.addAll(destBillIds);
            return checkResultSet;
        }
        if (EmptyUtil.isNoEmpty(bankCheckFlag) && (SourceBillTypeEnum.PAYBILL.getValue().equals(billFormId)
                || SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billFormId)
                || SourceBillTypeEnum.RECBILL.getValue().equals(billFormId))) {
            // queryOne returns at most one row, so only one bill with this flag is added.
            DynamicObject bill = QueryServiceHelper.queryOne(billFormId,
                    "id, bankcheckentity.ebankcheckflag bankcheckflag", new QFilter[]{new QFilter("bankcheckentity.ebankcheckflag", "=", bankCheckFlag)});
            if (EmptyUtil.isNoEmpty(bill)) {
                checkResultSet.add(bill.getLong("id"));
            }
        }
        return checkResultSet;
    }
}
