/*
 * Submits a batch of downward bank-transfer bills for bank payment and keeps each bill and entry
 * state in step with the outcome. The batch is valid only if every bill moves from OP to OS in one
 * guarded SQL update; after that, entity fields are set and saved. Returned pay details are
 * matched to entries by entry primary key, and bills with no matching entry are left out of the
 * result. The failure hooks either keep entries at OS with the error text, revert them to OP, or
 * restore the source bills and delete bank bills still at OS. All hooks share the bill list and a
 * batch sequence id taken from the first bill's id.
 */
package kd.tmc.bei.business.ebservice.service.pay;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.ebservice.log.BankLogInfoFactory;
import kd.tmc.bei.business.ebservice.request.PayRequestBuilder;
import kd.tmc.bei.business.ebservice.request.datasource.banktrans.BankTransDownRequestDataSource;
import kd.tmc.bei.common.helper.BankCateHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.errorcode.EBBizErrorCode;
import kd.tmc.fbp.service.ebservice.exception.EBSQLException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

/**
 * 划款业务网银付款
 *
 */
public class BankTransDownPayService extends AbstractPayService {

    /**
     * Bills paid together in one request; the constructor reads element 0, so the list must not be
     * empty.
     */
    private List<DynamicObject> bankBillList;

    /**
     * Id string of the first bill. It is written to every bill's serialnumber and passed to the
     * request data source as the batch id.
     */
    private String batchSeqId;

    /**
     * An empty bill list fails here with IndexOutOfBoundsException before any state is touched.
     */
    public BankTransDownPayService(List<DynamicObject> bankBillList, boolean isBankPay) {
        super(isBankPay);
        this.bankBillList = bankBillList;
        this.batchSeqId = bankBillList.get(0).getString("id");
    }

    @Override
    protected void beforeDoRequest() {
        // The id list feeds an IN clause built by string join, so the statement's size grows with
        // the batch.
        List<Long> idList = bankBillList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        // 更新划款业务单支付状态条件选择：支付状态为 OP、单据状态审核
        int[] result = DB.executeBatch(
                DBRouteConst.TMC,
                "update t_bei_banktransdownbill set fpaystate = ? where fid in (" + TmcBusinessBaseHelper.idListToString(idList) + ") and fpaystate = ? and fbillstatus = ?",
                Collections.singletonList(new Object[]{BeBillStatusEnum.OS.getValue(), BeBillStatusEnum.OP.getValue(), BillStatusEnum.AUDIT.getValue()})
        );
        // The statement runs once, so result[0] is the row count. With 3 bills where only 2 are
        // still OP and audited, result[0] is 2 and the whole batch is rejected instead of
        // submitting part of it.
        if (result.length >= 1 && result[0] == bankBillList.size()) {
            // These sets mirror the database change in the loaded entities, plus serial number and
            // submit time. The later save would otherwise overwrite fpaystate with the stale
            // in-memory value.
            for (DynamicObject bankTransDownBill : bankBillList) {
                DynamicObjectCollection entries = bankTransDownBill.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entries) {
                    entry.set("status", BeBillStatusEnum.OS.getValue());
                }
                bankTransDownBill.set("serialnumber", batchSeqId);
                bankTransDownBill.set("submittime", new Date());
                bankTransDownBill.set("paystate", BeBillStatusEnum.OS.getValue());
            }
            SaveServiceHelper.save(bankBillList.toArray(new DynamicObject[0]));
        } else {
            // Thrown when any bill was not in OP or not audited; the entities are then left
            // unmodified.
            throw new EBSQLException(new EBBizErrorCode().UPDATE_SQL_EXCEPTION());
        }
    }

    /**
     * Builds one SyncStatusInfo per bill that has at least one entry in the returned details. The
     * merge function keeps the first detail when two share a detailSeqID, so a duplicate id does
     * not raise IllegalStateException.
     */
    @Override
    protected List<SyncStatusInfo> handleSuccessResult(List<PayDetail> details) {

        List<SyncStatusInfo> resultList = new ArrayList<>(bankBillList.size());
        Map<String, PayDetail> detailSeqIdToDetailMap = details
                .stream()
                .collect(Collectors.toMap(PayDetail::getDetailSeqID, Function.identity(), (a, b) -> a));
        for (DynamicObject bankAgentBill : bankBillList) {
            DynamicObjectCollection entryList = bankAgentBill.getDynamicObjectCollection("entrys");
            SyncStatusInfo syncInfo = new SyncStatusInfo();
            // Sized to the whole response, not to this bill's entries, because the entry count
            // that will match is not known yet.
            List<SyncStatusDetail> syncStatusList = new ArrayList<>(details.size());
            syncInfo.setDetailList(syncStatusList);
            // This local hides the batchSeqId field. It holds the batch id the bank service
            // returned for this bill's first matched entry, and it also serves as the flag that
            // any entry matched.
            String batchSeqId = null;
            for (DynamicObject entry : entryList) {
                // Entries are keyed by their primary key as a string, so the returned detailSeqID
                // must be that same string form.
                String entryIdStr = entry.getPkValue().toString();
                PayDetail detail = detailSeqIdToDetailMap.get(entryIdStr);
                // 如果获取不到说明不是本次提交的分录，直接跳过
                if (detail == null) {
                    continue;
                }
                if (batchSeqId == null) {
                    batchSeqId = detail.getBatchSeqID();
                }
                SyncStatusDetail syncDetail = new SyncStatusDetail();
                syncDetail.setEbSeqId(detail.getEbSeqId());
                syncDetail.setEbStatusMsg(detail.getEbStatusMsg());
                syncDetail.setBankMsg(detail.getBankMsg());
                syncDetail.setBankBatchSeqId(detail.getBankBatchSeqId());
                syncDetail.setBankDetailSeqId(detail.getBankDetailSeqId());
                syncDetail.setResponseSerialNo(detail.getResponseSerialNo());
                // Takes the entry's current status, which is OS after beforeDoRequest.
                syncDetail.setBankEntryPayStatus(entry.getString("status"));
                syncDetail.setPayBillEntryId(entry.getLong("sourceentryid"));
                syncStatusList.add(syncDetail);
            }

            // 如果找不到 detailSeqId 说明这次遍历的划款单分录不是此次支付的分录,可能来自其他请求
            if (batchSeqId != null) {
                syncInfo.setBatchSeqId(batchSeqId);
                syncInfo.setStatusCode(EBResultStatusCode.SUCCESS);
                syncInfo.setErrMsg(null);
                // The cast assumes the bill's primary key is a Long; any other key type fails with
                // ClassCastException.
                syncInfo.setBankBillId((Long) bankAgentBill.getPkValue());
                syncInfo.setPayBillId(bankAgentBill.getLong("sourcebillid"));
                syncInfo.setEntityType("fca_transdownbill");
                syncInfo.setBankPayStatus(bankAgentBill.getString("paystate"));
                resultList.add(syncInfo);
            }
        }
        return resultList;
    }

    /**
     * Called with the payment-service error text. Entries keep status OS instead of reverting, so
     * a resubmit cannot start until their state is settled, and every entry gets the same message.
     */
    @Override
    protected void handleEBException(String errMsg) {
        for (DynamicObject bankTransDownBill : bankBillList) {
            DynamicObjectCollection entries = bankTransDownBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                entry.set("status", BeBillStatusEnum.OS.getValue());
                entry.set("bankreturnmsg", errMsg);
            }
        }
        TmcDataServiceHelper.save(bankBillList.toArray(new DynamicObject[0]));
    }

    /**
     * Undoes beforeDoRequest: entries return to OP, and each bill's submit time is cleared and its
     * paystate reset to OP so the batch can be submitted again. errMsg must be non-null because
     * contains is called on it.
     */
    @Override
    protected void handleBankPayRollback(String errMsg) {
        for (DynamicObject bankTransDownBill : bankBillList) {
            DynamicObjectCollection entries = bankTransDownBill.getDynamicObjectCollection("entrys");
            // 如果与银行接口交互过程中发生业务异常, 则回滚状态
            for (DynamicObject entry : entries) {
                //如果调用银企联之前出现异常那么就把 此单据的状态改为未处理即可
                entry.set("status", BeBillStatusEnum.OP.getValue());
                entry.set("serialnumber", null);

                // Rebuilt for every entry. It is the localized pre-processing-failure text with
                // ":" appended, and it marks messages that carry a JSON map from entry id to
                // error.
                String preError = String.format(ResManager.loadKDString("处理前失败%s", "EBBizErrorCode_5", "tmc-fbp-mservice"), ":");
                // When errMsg lacks the prefix, bankreturnmsg is left as it was.
                if (errMsg.contains(preError)) {
                    try {
                        //解析错误信息中的 json：key 为分录id，value 为错误信息
                        String jsonStr = errMsg.split(preError)[1];
                        @SuppressWarnings("unchecked") Map<String, String> map = JSON.parseObject(jsonStr, Map.class);
                        for (Map.Entry<String, String> message : map.entrySet()) {
                            //分录和错误信息匹配原则
                            if (String.valueOf(entry.getPkValue()).equals(message.getKey())) {
                                entry.set("bankreturnmsg", errMsg);
                            }
                        }
                    } catch (Exception e) {
                        // If nothing follows the prefix, the index access fails; that, or
                        // unparsable JSON, lands here, and the entry gets the whole errMsg.
                        entry.set("bankreturnmsg", errMsg);
                    }
                }

            }
            bankTransDownBill.set("submittime", null);
            bankTransDownBill.set("paystate", BeBillStatusEnum.OP.getValue());
        }
        SaveServiceHelper.save(bankBillList.toArray(new DynamicObject[0]));
    }

    /**
     * Resets non-zero lastsourcebillid records to audited with payunique -1, then deletes these
     * bank bills only where paystate is still OS.
     */
    @Override
    protected void handleBizPayRollback(String errMsg) {
        Object[] sourceBillIdArr = bankBillList
                .stream()
                .map(o -> o.getLong("lastsourcebillid"))
                .filter(o -> o.longValue() != 0)
                .toArray();
        if (sourceBillIdArr.length > 0) {
            // The records are loaded with the metadata of getEntityName(), the same entity that is
            // deleted below.
            DynamicObject[] sourceBillArr = TmcDataServiceHelper.load(
                    sourceBillIdArr,
                    EntityMetadataCache.getDataEntityType(getEntityName())
            );
            for (DynamicObject sourceBill : sourceBillArr) {
                sourceBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
                sourceBill.set("payunique", -1L);
            }
            SaveServiceHelper.save(sourceBillArr);
        }

        Object[] idArr = bankBillList.stream().map(DataEntityBase::getPkValue).toArray();
        // 条件选择：指定单据id、支付状态为 OS
        QFilter idFilter = new QFilter("id", "in", idArr);
        QFilter payStateFilter = new QFilter("paystate", "=", BeBillStatusEnum.OS.getValue());
        // 删除成功删除的条数与尝试删除的 id 数量不一致，认为删除失败
        int lines = DeleteServiceHelper.delete(getEntityName(), new QFilter[]{idFilter, payStateFilter});
        // A smaller count means some bill left OS in the meantime. The user is told to refresh,
        // but source bills saved above stay reset.
        if (lines != bankBillList.size()) {
            throw new KDBizException(ResManager.loadKDString("银行付款状态已更新，请刷新再操作。", "GenerateBankPayBillService_0", "tmc-bei-business"));
        }
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        BankTransDownRequestDataSource bankTransDownRequestDataSource = new BankTransDownRequestDataSource(batchSeqId, bankBillList);
        // The third argument is passed as true; its effect lies inside PayRequestBuilder.
        return new PayRequestBuilder("pay_for_capital_allocation", bankTransDownRequestDataSource, true);
    }

    /**
     * Entity name used in handleBizPayRollback for both loading source records and deleting.
     */
    public String getEntityName() {
        return "bei_banktransdownbill";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        // Log content is produced from the full bill list by the shared bank-transfer log factory.
        return BankLogInfoFactory.generateBankTransLog(bankBillList);
    }

    @Override
    protected List<DynamicObject> getBankBillList() {
        return bankBillList;
    }

    public Long getBankCateId() {
        // Uses only the first bill's accountbank, so the whole batch is treated as one bank
        // category.
        return BankCateHelper.getBankCateId(bankBillList.get(0).getDynamicObject("accountbank"));
    }
}
