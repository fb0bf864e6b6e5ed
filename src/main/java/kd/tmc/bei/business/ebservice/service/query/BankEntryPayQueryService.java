/*
 * Queries the bank for the payment status of bank bills paid per entry: agent pay, transfer down
 * and transfer up bills. getRequestBuilder picks the request data source by entity.
 * handlePayDetails writes each returned detail to its entry, rolls the entries up into the bill's
 * pay state and, outside single-entry mode, into the paid amount and count. It then builds one
 * SyncStatusInfo per matched bill, and syncRemoteStatus pushes these to the cas or fca service.
 * handleException and handleRollback write the error text on the queried entries and save. The
 * onlyEntry field switches every step between all entries and one entry.
 */
package kd.tmc.bei.business.ebservice.service.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.ebservice.log.BankLogInfoFactory;
import kd.tmc.bei.business.ebservice.request.QueryPayRequestBuilder;
import kd.tmc.bei.business.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.bei.business.ebservice.request.datasource.bankagent.BankAgentRequestDataSource;
import kd.tmc.bei.business.ebservice.request.datasource.banktrans.BankTransDownRequestDataSource;
import kd.tmc.bei.business.ebservice.request.datasource.banktrans.BankTransUpRequestDataSource;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.log.bean.BankLogDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayBody;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

/**
 * 按分录付款的银行单据（代发单、下拨单、上划单的一条分录）的付款状态查询：
 * 银行按分录返回状态，写回分录后汇总单据的付款状态、实付金额与笔数，并同步业务单据
 */
public class BankEntryPayQueryService extends AbstractQueryService {

    /**
     * Taken from the first bill. Data source, amount field, target entity and service all branch
     * on it, so a mixed list would be handled as this entity.
     */
    private final String entityName;

    /** 上划单只查询这一条分录；其它单据为 null，查询全部分录 */
    private final DynamicObject onlyEntry;

    public BankEntryPayQueryService(List<DynamicObject> bankBillList, boolean isForceQuery) {
        super(bankBillList, isForceQuery);
        // An empty list throws IndexOutOfBoundsException here.
        this.entityName = bankBillList.get(0).getDataEntityType().getName();
        this.onlyEntry = null;
    }

    /**
     * Single-entry mode: one transfer up bill and one of its entries.
     */
    public BankEntryPayQueryService(DynamicObject bankTransUpBill, DynamicObject entry, boolean isForceQuery) {
        super(Collections.singletonList(bankTransUpBill), isForceQuery);
        this.entityName = bankTransUpBill.getDataEntityType().getName();
        this.onlyEntry = entry;
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        IEBRequestDataSource dataSource;
        // The batch serial number comes from the first bill only. The transfer up source receives
        // the bill and entry instead.
        String batchSeqId = bankPayBillList.get(0).getString("serialnumber");
        if ("bei_bankagentpay".equals(entityName)) {
            dataSource = new BankAgentRequestDataSource(batchSeqId, bankPayBillList);
        } else if ("bei_banktransdownbill".equals(entityName)) {
            dataSource = new BankTransDownRequestDataSource(batchSeqId, bankPayBillList);
        } else {
            // Any entity other than agent pay and transfer down is handled as transfer up.
            dataSource = new BankTransUpRequestDataSource(bankPayBillList.get(0), onlyEntry);
        }
        return new QueryPayRequestBuilder(dataSource, isForceQuery);
    }

    @Override
    protected List<SyncStatusInfo> handlePayDetails(List<PayDetail> details) {
        // Details are keyed by detail sequence id, which is matched against entry primary keys as
        // strings. For a repeated sequence id the first detail wins.
        Map<String, PayDetail> detailMap = details.stream()
                .collect(Collectors.toMap(PayDetail::getDetailSeqID, Function.identity(), (a, b) -> a));
        List<SyncStatusInfo> resultList = new ArrayList<>(bankPayBillList.size());
        for (DynamicObject bankBill : bankPayBillList) {
            List<SyncStatusDetail> syncDetails = new ArrayList<>(details.size());
            // Stays null when no queried entry matched a detail. The bill is then skipped: its pay
            // state is unchanged and it gets no result.
            String batchSeqId = null;
            // The old pay state is kept to tell whether the roll-up changed it.
            String oldPayStatus = bankBill.getString("paystate");
            for (DynamicObject entry : queriedEntries(bankBill)) {
                PayDetail detail = detailMap.get(entry.getPkValue().toString());
                if (detail == null) {
                    continue;
                }
                batchSeqId = detail.getBatchSeqID();
                String ebStatusMsg = statusMessage(detail);
                // Maps the bank status code to the internal bill status value.
                String entryStatus = BeServiceHelper.transferState(detail.getEbStatus()).getValue();
                entry.set("status", entryStatus);
                entry.set("bankreturnmsg", ebStatusMsg);
                // An empty flag id keeps the existing bank check flag, which is still copied into
                // the sync detail below.
                if (StringUtils.isNotEmpty(detail.getKdFlagID())) {
                    entry.set("bankcheckflag", detail.getKdFlagID());
                }
                SyncStatusDetail syncDetail = new SyncStatusDetail();
                syncDetail.setEbStatusMsg(ebStatusMsg);
                syncDetail.setBankMsg(detail.getBankMsg());
                syncDetail.setBankDetailSeqId(entry.getString("bankcheckflag"));
                syncDetail.setBankEntryPayStatus(entryStatus);
                syncDetail.setPayBillEntryId(entry.getLong("sourceentryid"));
                syncDetail.setActualAmount(detail.getActualAmount());
                syncDetails.add(syncDetail);
            }
            // A bill that matched no detail gets no state change and no result.
            if (batchSeqId == null) {
                continue;
            }
            // The roll-up covers all entries even in single-entry mode, so entries not queried
            // still count toward the bill state.
            String payStatus = getPayStatus(bankBill.getDynamicObjectCollection("entrys"));
            bankBill.set("paystate", payStatus);
            // The bank log is updated only when the pay state really changed.
            if (!payStatus.equals(oldPayStatus)) {
                updateBankLogWhenSync(bankBill, "paystate");
            }
            // 上划单的实付金额与笔数由调用方在全部分录查询后汇总
            if (onlyEntry == null) {
                // Only TS entries are summed. For example, entries of 100 (TS), 50 (failed) and 30
                // (TS) give actamount 130 and actcount 2.
                BigDecimal actAmount = BigDecimal.ZERO;
                int actCount = 0;
                for (DynamicObject row : bankBill.getDynamicObjectCollection("entrys")) {
                    if (BeBillStatusEnum.TS.getValue().equals(row.getString("status"))) {
                        actAmount = actAmount.add(row.getBigDecimal(amountField()));
                        actCount++;
                    }
                }
                bankBill.set("actamount", actAmount);
                bankBill.set("actcount", actCount);
            }
            SyncStatusInfo syncInfo = new SyncStatusInfo();
            // This is the batch id of the last matched detail.
            syncInfo.setBatchSeqId(batchSeqId);
            syncInfo.setStatusCode(EBResultStatusCode.SUCCESS);
            syncInfo.setBankBillId(bankBill.getLong("id"));
            syncInfo.setPayBillId(bankBill.getLong("sourcebillid"));
            // The result is addressed to the business entity, not the bank entity.
            syncInfo.setEntityType(sourceEntityName());
            syncInfo.setBankPayStatus(payStatus);
            syncInfo.setDetailList(syncDetails);
            resultList.add(syncInfo);
        }
        return resultList;
    }

    private List<DynamicObject> queriedEntries(DynamicObject bankBill) {
        return onlyEntry == null ? bankBill.getDynamicObjectCollection("entrys") : Collections.singletonList(onlyEntry);
    }

    /**
     * Joins the bank message and the EB status message and cuts the result to 255 characters. If
     * both are empty the result is an empty string.
     */
    private static String statusMessage(PayDetail detail) {
        StringBuilder msg = new StringBuilder();
        if (StringUtils.isNotEmpty(detail.getBankMsg())) {
            msg.append(String.format(ResManager.loadKDString("银行返回信息：%s。", "BankAgentQueryService_0", "tmc-bei-business", new Object[0]), detail.getBankMsg()));
        }
        if (StringUtils.isNotEmpty(detail.getEbStatusMsg())) {
            msg.append(detail.getEbStatusMsg());
        }
        return msg.substring(0, Math.min(255, msg.length()));
    }

    private String amountField() {
        // Agent pay entries keep the amount in recamount; transfer entries keep it in transamt.
        return "bei_bankagentpay".equals(entityName) ? "recamount" : "transamt";
    }

    /**
     * Bank agent maps to agent pay bill and transfer down to fca transfer down bill; anything else
     * maps to fca transfer up bill.
     */
    private String sourceEntityName() {
        if ("bei_bankagentpay".equals(entityName)) {
            return "cas_agentpaybill";
        }
        return "bei_banktransdownbill".equals(entityName) ? "fca_transdownbill" : "fca_transupbill";
    }

    @Override
    protected void syncRemoteStatus(List<SyncStatusInfo> syncInfoList) {
        // Agent pay results go to the cas service; transfer results go to the fca service under
        // their own entity type.
        for (SyncStatusInfo syncInfo : syncInfoList) {
            if ("cas_agentpaybill".equals(syncInfo.getEntityType())) {
                DispatchServiceHelper.invokeBizService("fi", "cas", "casEbService", "syncBankBillStatus",
                        new Object[]{"cas_agentpaybill", SerializationUtils.toJsonString(syncInfo)});
            } else {
                DispatchServiceHelper.invokeBizService("tmc", "fca", "PayRpcApiService", "syncBankBillStatus",
                        new Object[]{syncInfo.getEntityType(), SerializationUtils.toJsonString(syncInfo)});
            }
        }
    }

    /**
     * 银行未收到该批次时，查询的分录与单据标记为需确认（NC）
     */
    @Override
    protected void handleException(PayBody result, Exception e) {
        // Only an EBBizNCException with error code tmc.bei.UNKNOWN_BATCH sets entries to NC and
        // recomputes the pay state. Any other exception only records its message.
        boolean isUnknownBatch = e instanceof EBBizNCException
                && "tmc.bei.UNKNOWN_BATCH".equals(((EBBizNCException) e).getErrorCode().getCode());
        for (DynamicObject bankBill : bankPayBillList) {
            for (DynamicObject entry : queriedEntries(bankBill)) {
                if (isUnknownBatch) {
                    entry.set("status", BeBillStatusEnum.NC.getValue());
                }
                entry.set("bankreturnmsg", e.getMessage());
            }
            if (isUnknownBatch) {
                bankBill.set("paystate", getPayStatus(bankBill.getDynamicObjectCollection("entrys")));
            }
        }
        // All bills in the list are saved whatever the exception type.
        TmcDataServiceHelper.save(bankPayBillList.toArray(new DynamicObject[0]));
    }

    @Override
    protected void handleRollback(String errMsg, Exception e) {
        // Rollback writes only the exception message onto the queried entries and leaves statuses
        // as they were.
        for (DynamicObject bankBill : bankPayBillList) {
            for (DynamicObject entry : queriedEntries(bankBill)) {
                entry.set("bankreturnmsg", e.getMessage());
            }
        }
        TmcDataServiceHelper.save(bankPayBillList.toArray(new DynamicObject[0]));
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        if ("bei_bankagentpay".equals(entityName)) {
            // Agent bills use the payment log; transfer bills use the transfer log.
            return BankLogInfoFactory.generateBankLogInfo(bankPayBillList);
        }
        BankLogInfo bankLogInfo = BankLogInfoFactory.generateBankTransLog(bankPayBillList);
        // 上划单只查询一条分录，日志金额取该分录的划拨金额
        if (onlyEntry != null) {
            BigDecimal amt = onlyEntry.getBigDecimal("transamt");
            bankLogInfo.setPayTotalAmt(amt);
            // Every log detail gets the same single-entry amount.
            for (BankLogDetail detail : bankLogInfo.getLogDetailList()) {
                detail.setPayAmt(amt);
            }
        }
        return bankLogInfo;
    }
}
