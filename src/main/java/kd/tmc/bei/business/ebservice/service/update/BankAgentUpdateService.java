/*
 * Synchronises status for a single bank agent-pay bill. The request is built from the bill and
 * updateStatusMap. Returned details are matched to bill entries by detail sequence id, which
 * equals the entry primary key. Each matched entry gets its status, message and update flag, and
 * its status-update row is marked. The bill then gets a recomputed paystate, actual amount and
 * count, and its updating flag is cleared. After commit, each sync result is sent to the cas
 * service. On error or rollback, the exception message is written to every entry; an unknown-batch
 * error also sets the bill and its entries to NC.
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.ebservice.log.BankLogInfoFactory;
import kd.tmc.bei.business.ebservice.request.UpdateRequestBuilder;
import kd.tmc.bei.business.ebservice.request.datasource.bankagent.BankAgentRequestDataSource;
import kd.tmc.bei.common.helper.BankCateHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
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

/**
 * <p>
 * description:银企代付状态同步
 */
public class BankAgentUpdateService extends AbstractUpdateService {

    private DynamicObject bankAgentBill;

    /**
     * Used only to build the request.
     */
    private Map<Long,String> updateStatusMap;

    public BankAgentUpdateService(DynamicObject bankAgentBill,  Map<Long,String> updateStatusMap) {
        // The base list holds only this bill, so bankPayBillList.get(0) and the loops over the
        // list all act on bankAgentBill; forced query is always off.
        super(Collections.singletonList(bankAgentBill), false);
        this.bankAgentBill = bankAgentBill;
        this.updateStatusMap = updateStatusMap;
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        return new UpdateRequestBuilder(new BankAgentRequestDataSource(bankAgentBill), updateStatusMap);
    }

    public String getEntityName() {
        return "bei_bankagentpay";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        return BankLogInfoFactory.generateBankLogInfo(bankPayBillList);
    }

    public Long getBankCateId() {
        return BankCateHelper.getBankCateId(bankPayBillList.get(0).getDynamicObject("accountbank"));
    }

    @Override
    protected void handleRollback(String errMsg, Exception e) {
        // Writes the exception message to every entry and saves, inside the base rollback's new
        // transaction.
        for (DynamicObject bankPayBill : bankPayBillList) {
            for (DynamicObject entry : bankPayBill.getDynamicObjectCollection("entrys")) {
                entry.set("bankreturnmsg", e.getMessage());
            }
        }
        SaveServiceHelper.save(bankPayBillList.toArray(new DynamicObject[0]));
    }

    @Override
    protected void handleException(PayBody result, Exception e) {
        for (DynamicObject bankPayBill : bankPayBillList) {
            boolean isUnknownBatch = false;
            // Only the error code "tmc.bei.UNKNOWN_BATCH" changes status, setting the bill
            // paystate and every entry status to NC; any other error only updates the messages.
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
                    //未知批次号时，将状态改为NC
                    entry.set("status", BeBillStatusEnum.NC.getValue());
                }
            }
        }
        SaveServiceHelper.save(bankPayBillList.toArray(new DynamicObject[0]));
    }

    @Override
    protected List<SyncStatusInfo> handlePayDetails(List<PayDetail> details) {
        // Holds at most one SyncStatusInfo per bill. When two details share a detail sequence id,
        // the index keeps the first one.
        List<SyncStatusInfo> resultList = new ArrayList<>(bankPayBillList.size());
        //按明细流水号建立明细索引
        Map<String, PayDetail> detailSeqIdToDetailMap = details.stream()
                .collect(Collectors.toMap(PayDetail::getDetailSeqID, Function.identity(), (a, b) -> a));
        for (DynamicObject bankPayBill : bankPayBillList) {
            DynamicObjectCollection entryList = bankPayBill.getDynamicObjectCollection("entrys");
            SyncStatusInfo syncInfo = new SyncStatusInfo();
            List<SyncStatusDetail> syncStatusList = new ArrayList<>(details.size());
            String batchSeqId = null;
            for (DynamicObject entry : entryList) {
                // Entries whose primary key has no matching detail are left unchanged, but they
                // still count when paystate is computed later.
                String entryIdStr = entry.getPkValue().toString();
                PayDetail detail = detailSeqIdToDetailMap.get(entryIdStr);
                if (detail == null) {
                    continue;
                }
                // The first matched detail fixes the batch that all later entries are compared
                // against.
                if (batchSeqId == null) {
                    batchSeqId = detail.getBatchSeqID();
                }
                // An entry whose detail batch differs from the first matched one is skipped and
                // keeps its current status; the other entries are still synced and paystate is
                // recomputed.
                if (!Objects.equals(batchSeqId, detail.getBatchSeqID())) {
                    //如果多个分录的批次不同，需要跳过处理
                    continue;
                }
                SyncStatusDetail syncDetail = new SyncStatusDetail();
                StringBuilder msgSb = new StringBuilder();
                // The formatted bank message comes first and the eb status message follows. The
                // result is cut to 255 characters, so a 300-character message keeps its first 255.
                if (StringUtils.isNotEmpty(detail.getBankMsg())) {
                    msgSb .append(String.format(ResManager.loadKDString("银行返回信息：%s。", "BankAgentQueryService_0", "tmc-bei-business", new Object[0]), detail.getBankMsg()));
                }
                if (StringUtils.isNotEmpty(detail.getEbStatusMsg())) {
                    msgSb.append(detail.getEbStatusMsg());
                }
                String ebStatusMsg = msgSb.toString();
                if (StringUtils.isNotEmpty(ebStatusMsg)) {
                    ebStatusMsg = ebStatusMsg.substring(0, Math.min(255, ebStatusMsg.length()));
                }
                syncDetail.setEbStatusMsg(ebStatusMsg);
                syncDetail.setBankDetailSeqId(entry.getString("bankcheckflag"));
                syncDetail.setExchangeRate(detail.getExchangeRate());
                syncDetail.setActualAmount(detail.getActualAmount());
                // The entry status and the sync detail carry the same converted value.
                BeBillStatusEnum entryStatus = BeServiceHelper.transferState(detail.getEbStatus());
                entry.set("status", entryStatus.getValue());
                entry.set("bankreturnmsg", ebStatusMsg);
                syncDetail.setBankEntryPayStatus(entryStatus.getValue());
                // sourceentryid links this entry to the payment bill entry that the remote service
                // updates.
                syncDetail.setPayBillEntryId(entry.getLong("sourceentryid"));
                syncStatusList.add(syncDetail);

                // True only when the detail's update status equals BANK_SUCCESS. The same flag
                // chooses success or failure for the status-update row keyed by this entry's
                // primary key.
                boolean isSuccess = BankReturnStatusEnum.BANK_SUCCESS.getValue().equals(detail.getUpdateStatus());
                entry.set("isupdatestate", isSuccess);

                setUpdateStatusBillStatus((Long) entry.getPkValue(),isSuccess,ebStatusMsg);
            }
            // Only when at least one entry matched is a sync result produced and the bill totals
            // recomputed; otherwise only isupdatingstatus changes.
            if (batchSeqId != null) {
                syncInfo.setBatchSeqId(batchSeqId);
                syncInfo.setStatusCode(EBResultStatusCode.SUCCESS);
                syncInfo.setErrMsg(null);
                syncInfo.setBankBillId((Long) bankPayBill.getPkValue());
                syncInfo.setPayBillId(bankPayBill.getLong("sourcebillid"));
                syncInfo.setDetailList(syncStatusList);
                syncInfo.setEntityType("cas_agentpaybill");
                resultList.add(syncInfo);
                // 设置付款状态，根据优先级
                String payStatus = getPayStatus(entryList);
                bankPayBill.set("paystate", payStatus);
                syncInfo.setBankPayStatus(payStatus);
                BeBillStatusEnum[] billStatusEnums = BeBillStatusEnum.values();
                Map<BeBillStatusEnum, Integer> entryStatusMap = new HashMap<>(billStatusEnums.length);
                for (BeBillStatusEnum eachStatus : billStatusEnums) {
                    entryStatusMap.put(eachStatus, 0);
                }
                BigDecimal actPayAmount = BigDecimal.ZERO;
                int actPayCount = 0;
                DynamicObjectCollection entry = bankPayBill.getDynamicObjectCollection("entrys");
                // Only TS rows are added; for example TS 100, TS 50 and TF 30 give actamount 150
                // and actcount 2.
                for (DynamicObject row : entry) {
                    if (BeBillStatusEnum.TS.getValue().equals(row.get("status"))) {
                        BigDecimal amount = row.getBigDecimal("recamount");
                        actPayAmount = actPayAmount.add(amount);
                        actPayCount++;
                    }
                    BeBillStatusEnum rowStatus = BeBillStatusEnum.valueOf(row.getString("status"));
                    entryStatusMap.put(rowStatus, entryStatusMap.get(rowStatus) + 1);
                }
                bankPayBill.set("actamount", actPayAmount);
                bankPayBill.set("actcount", actPayCount);
            }
        }
        // Cleared in memory on every call, even when nothing matched, and persisted by the base
        // save in the same transaction.
        bankAgentBill.set("isupdatingstatus", 0);
        return resultList;
    }

    @Override
    protected void syncRemoteStatus(List<SyncStatusInfo> syncInfoList) {
        // One synchronous call per sync result, each with the entity type and the result
        // serialized as JSON. These calls run after the local save has committed, so a failure
        // does not undo the bill updates.
        for (SyncStatusInfo syncInfo : syncInfoList) {
            // 调用远程服务，更新付款单状态
            DispatchServiceHelper.invokeBizService("fi", "cas",
                    "casEbService", "syncBankBillStatus",
                    new Object[]{"cas_agentpaybill", SerializationUtils.toJsonString(syncInfo)});
        }

    }
}
