/*
 * Applies the bank's reply to a status update request to one bank transfer-down bill, entry by
 * entry, and forwards the result to the fca service. handlePayDetails indexes the reply details by
 * detail sequence id and matches them to the bill's entries by entry primary key. For each matched
 * entry it writes the status, message and update flag, then marks that entry's update-status rows
 * in the database. When at least one entry matched, it recomputes the header paystate, actual
 * amount and count, and returns a SyncStatusInfo that syncRemoteStatus sends on. handleRollback
 * and handleException write the exception message on every entry and save the bill; an
 * unknown-batch error also sets the header and the entries to NC.
 */
package kd.tmc.bei.business.ebservice.service.update;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.ebservice.log.BankLogInfoFactory;
import kd.tmc.bei.business.ebservice.request.UpdateRequestBuilder;
import kd.tmc.bei.business.ebservice.request.datasource.banktrans.BankTransDownRequestDataSource;
import kd.tmc.bei.common.helper.BankCateHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.enums.BankReturnStatusEnum;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayBody;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

public class BankTransDownUpdateService extends AbstractUpdateService {

    private final DynamicObject bankTransDownBill;

    private final Map<Long, String> updateStatusMap;

    public BankTransDownUpdateService(DynamicObject bankTransDownBill, Map<Long, String> updateStatusMap) {
        super(Collections.singletonList(bankTransDownBill), false);
        this.bankTransDownBill = bankTransDownBill;
        this.updateStatusMap = updateStatusMap;
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        return new UpdateRequestBuilder(new BankTransDownRequestDataSource(bankTransDownBill), updateStatusMap);
    }

    @Override
    protected List<SyncStatusInfo> handlePayDetails(List<PayDetail> details) {
        List<SyncStatusInfo> resultList = new ArrayList<>(bankPayBillList.size());
        // When the bank returns the same detail sequence id twice, the merge function keeps the
        // first detail, so Collectors.toMap does not throw.
        Map<String, PayDetail> detailSeqIdToDetailMap = details.stream()
                .collect(Collectors.toMap(PayDetail::getDetailSeqID, Function.identity(), (a, b) -> a));
        for (DynamicObject bankPayBill : bankPayBillList) {
            DynamicObjectCollection entryList = bankPayBill.getDynamicObjectCollection("entrys");

            SyncStatusInfo syncInfo = new SyncStatusInfo();
            List<SyncStatusDetail> syncStatusList = new ArrayList<>(details.size());
            syncInfo.setDetailList(syncStatusList);

            // 校验批次号
            // 需要验证批次号相等
            // 先提取公共批次号
            String batchSeqId = null;

            for (DynamicObject entry : entryList) {
                // Entries are looked up by their own primary key rendered as a string.
                String entryIdStr = entry.getPkValue().toString();
                PayDetail detail = detailSeqIdToDetailMap.get(entryIdStr);

                // 银行未返回该分录的明细
                if (detail == null) {
                    continue;
                }

                if (batchSeqId == null) {
                    batchSeqId = detail.getBatchSeqID();
                }

                // An entry whose detail batch differs from the first matched one is skipped and
                // keeps its current status; the other entries are still synced and paystate is
                // recomputed.
                if (!Objects.equals(batchSeqId, detail.getBatchSeqID())) {
                    // 直接跳过这个批次
                    continue;
                }

                SyncStatusDetail syncDetail = new SyncStatusDetail();

                // The sync detail carries the source entry id so the receiving service can locate
                // its own entry.
                syncDetail.setPayBillEntryId(entry.getLong("sourceentryid"));

                // The status is stored on the entry at once because getPayStatus and the totals
                // below read entry status.
                String entryStatus = BeServiceHelper.transferState(detail.getEbStatus()).getValue();
                entry.set("status", entryStatus);

                StringBuilder msgSb = new StringBuilder();
                if (StringUtils.isNotEmpty(detail.getBankMsg())) {
                    msgSb.append(String.format(ResManager
                            .loadKDString("银行返回信息：%s。", "BankAgentQueryService_0", "tmc-bei-business", new Object[0])
                            , detail.getBankMsg()));
                }
                if (StringUtils.isNotEmpty(detail.getEbStatusMsg())) {
                    msgSb.append(detail.getEbStatusMsg());
                }

                // Same joining and 255-character cut as for the bank message: a 300-character text
                // keeps its first 255.
                String ebStatusMsg = msgSb.toString();
                if (StringUtils.isNotEmpty(ebStatusMsg)) {
                    ebStatusMsg = ebStatusMsg.substring(0, Math.min(255, ebStatusMsg.length()));
                }
                entry.set("bankreturnmsg", ebStatusMsg);

                syncDetail.setEbStatusMsg(ebStatusMsg);
                syncDetail.setBankDetailSeqId(entry.getString("bankcheckflag"));
                syncDetail.setBankEntryPayStatus(entryStatus);

                syncStatusList.add(syncDetail);

                boolean isSuccess = BankReturnStatusEnum.BANK_SUCCESS.getValue().equals(detail.getUpdateStatus());
                entry.set("isupdatestate", isSuccess);
                // The entry's primary key, not the bill's, is the source id used to mark the
                // update-status entry rows.
                setUpdateStatusBillStatus((Long) entry.getPkValue(), isSuccess, ebStatusMsg);
            }

            // A bill with no matched entry gets no SyncStatusInfo and keeps its paystate and
            // totals.
            if (batchSeqId != null) {
                syncInfo.setEntityType("fca_transdownbill");

                String payStatus = getPayStatus(entryList);
                bankPayBill.set("paystate", payStatus);
                syncInfo.setBankPayStatus(payStatus);

                BeBillStatusEnum[] billStatusEnums = BeBillStatusEnum.values();
                Map<BeBillStatusEnum, Integer> entryStatusMap = new HashMap<>(billStatusEnums.length);
                for (BeBillStatusEnum eachStatus : billStatusEnums) {
                    entryStatusMap.put(eachStatus, 0);
                }

                // Totals cover every entry, not only those updated now: two entries in TS with
                // transamt 100 and 50 plus a third in another status give actamount 150 and
                // actcount 2.
                BigDecimal actPayAmount = BigDecimal.ZERO;
                int actPayCount = 0;
                DynamicObjectCollection entry = bankPayBill.getDynamicObjectCollection("entrys");
                for (DynamicObject row : entry) {
                    if (BeBillStatusEnum.TS.getValue().equals(row.get("status"))) {
                        // 支付成功，设置实际支付金额等信息
                        BigDecimal amount = row.getBigDecimal("transamt");
                        actPayAmount = actPayAmount.add(amount);
                        actPayCount++;
                    }

                    // Enum.valueOf throws IllegalArgumentException when the stored status is not a
                    // BeBillStatusEnum constant name.
                    BeBillStatusEnum rowStatus = BeBillStatusEnum.valueOf(row.getString("status"));
                    entryStatusMap.put(rowStatus, entryStatusMap.get(rowStatus) + 1);
                }
                bankPayBill.set("actamount", actPayAmount);
                bankPayBill.set("actcount", actPayCount);

                syncInfo.setBatchSeqId(batchSeqId);
                syncInfo.setStatusCode(EBResultStatusCode.SUCCESS);
                syncInfo.setErrMsg(null);

                syncInfo.setBankBillId(bankPayBill.getLong("id"));
                syncInfo.setPayBillId(bankPayBill.getLong("sourcebillid"));
                syncInfo.setBankPayStatus(payStatus);
                resultList.add(syncInfo);
            }
        }
        // Cleared on the wrapped bill after all bills are processed, even when nothing matched.
        bankTransDownBill.set("isupdatingstatus", 0);
        return resultList;
    }

    public String getEntityName() {
        return "bei_banktransdownbill";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        return BankLogInfoFactory.generateBankLogInfo(bankPayBillList);
    }

    @Override
    protected void syncRemoteStatus(List<SyncStatusInfo> syncInfoList) {
        // Each info goes to the fca PayRpcApiService as JSON under the entity name
        // fca_transdownbill.
        for (SyncStatusInfo syncInfo : syncInfoList) {
            DispatchServiceHelper.invokeBizService("tmc", "fca", "PayRpcApiService",
                    "syncBankBillStatus", new Object[]{"fca_transdownbill", SerializationUtils.toJsonString(syncInfo)});
        }
    }

    public Long getBankCateId() {
        return BankCateHelper.getBankCateId(bankPayBillList.get(0).getDynamicObject("accountbank"));
    }

    /**
     * 处理更新支付明细状态时的回滚。
     *
     * @param errMsg 错误信息。
     * @param e      异常。
     */
    @Override
    protected void handleRollback(String errMsg, Exception e) {

        // The message goes on each entry rather than the header; the exception message is used,
        // and the list is saved in one call.
        for (DynamicObject bankPayBill : bankPayBillList) {
            for (DynamicObject entry : bankPayBill.getDynamicObjectCollection("entrys")) {
                entry.set("bankreturnmsg", e.getMessage());
            }
        }
        TmcDataServiceHelper.save(bankPayBillList.toArray(new DynamicObject[0]));
    }

    /**
     * 处理更新支付明细状态中的异常。
     *
     * @param result 银行返回的支付明细状态。
     * @param e      异常。
     */
    @Override
    protected void handleException(PayBody result, Exception e) {

        for (DynamicObject bankPayBill : bankPayBillList) {

            // Records the unknown-batch case so that every entry below is set to NC along with the
            // header paystate.
            boolean isUnknownBatch = false;
            if (e instanceof EBBizNCException) {
                String code = ((EBBizNCException) e).getErrorCode().getCode();
                if ("tmc.bei.UNKNOWN_BATCH".equals(code)) {
                    bankPayBill.set("paystate", BeBillStatusEnum.NC.getValue());
                    isUnknownBatch = true;
                }
            }

            for (DynamicObject entry : bankPayBill.getDynamicObjectCollection("entrys")) {
                entry.set("bankreturnmsg", e.getMessage());
                if (isUnknownBatch) {
                    entry.set("status", BeBillStatusEnum.NC.getValue());
                }
            }
        }
        TmcDataServiceHelper.save(bankPayBillList.toArray(new DynamicObject[0]));
    }

}
