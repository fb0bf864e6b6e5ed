/*
 * Applies the bank's reply to a payment status update request to one bank payment bill, then
 * passes the outcome on to the bill's source business. The constructor wraps the bill in a
 * singleton list for the base class and keeps the bill's serial number as the batch id that reply
 * details must match. handlePayDetails writes the state, message and times onto the matched bill
 * and marks the matching update-status entry rows in the database. It returns one SyncStatusInfo
 * per matched detail, which syncRemoteStatus sends to the ifm or cas service according to the
 * source bill type. handleRollback and handleException store the exception message on the bill and
 * save it.
 */
package kd.tmc.bei.business.ebservice.service.update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.ebservice.log.BankLogInfoFactory;
import kd.tmc.bei.business.ebservice.request.UpdateRequestBuilder;
import kd.tmc.bei.business.ebservice.request.datasource.bankpay.BankPayRequestDataSource;
import kd.tmc.bei.common.helper.BankCateHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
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

public class BankPayUpdateService extends AbstractUpdateService {
    private final DynamicObject bankPayBill;
    private final Map<Long, String> updateStatusMap;
    /**
     * Serial number of the wrapped bill, read once in the constructor; handlePayDetails ignores
     * any detail whose batch id differs from it.
     */
    private final String batchSeqId;

    public BankPayUpdateService(DynamicObject bankPayBill, Map<Long, String> updateStatusMap) {
        super(Collections.singletonList(bankPayBill), false);
        this.bankPayBill = bankPayBill;
        this.updateStatusMap = updateStatusMap;
        // Read after the super call, so the inherited list is already set when get(0) runs.
        this.batchSeqId = bankPayBillList.get(0).getString("serialnumber");
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        return new UpdateRequestBuilder(new BankPayRequestDataSource(bankPayBill), updateStatusMap);
    }

    public String getEntityName() {
        return "bei_bankpaybill";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        return BankLogInfoFactory.generateBankLogInfo(bankPayBillList);
    }

    public Long getBankCateId() {
        // The bank category comes from the accountbank of the first bill in the list; an empty
        // list would throw on get(0).
        return BankCateHelper.getBankCateId(bankPayBillList.get(0).getDynamicObject("accountbank"));
    }

    /**
     * 处理银行返回的支付明细状态。
     *
     * @param details 支付明细状态列表。
     * @return 同步状态信息列表。
     */
    @Override
    protected List<SyncStatusInfo> handlePayDetails(List<PayDetail> details) {
        List<SyncStatusInfo> resultList = new ArrayList<>(bankPayBillList.size());

        // Keys are the bills' ids as strings, so they compare with the detail sequence ids the
        // bank echoes back; Collectors.toMap throws IllegalStateException if two bills share an
        // id.
        Map<Object, DynamicObject> idToBankBillMap = bankPayBillList.stream().collect(Collectors.toMap(
                o -> o.getString("id"), Function.identity()
        ));

        PayDetail detail;
        DynamicObject bankPayBill;
        // Each detail is matched in two steps, first its batch id against batchSeqId and then its
        // detail sequence id against a bill id; a detail that fails either step is skipped and
        // produces no SyncStatusInfo.
        for (int i = 0; i < details.size(); i++) {
            detail = details.get(i);
            // 校验批次号
            if (!Objects.equals(batchSeqId, detail.getBatchSeqID())) {
                continue;
            }
            // 通过明细流水号获取对应的银行付款单
            bankPayBill = idToBankBillMap.get(detail.getDetailSeqID());
            if (bankPayBill == null) {
                continue;
            }

            SyncStatusInfo syncInfo = new SyncStatusInfo();
            resultList.add(syncInfo);

            List<SyncStatusDetail> detailList = new ArrayList<>(details.size());
            syncInfo.setDetailList(detailList);

            SyncStatusDetail syncDetail = new SyncStatusDetail();
            detailList.add(syncDetail);

            // 设定来源业务单据类型
            String srcBillType = bankPayBill.getString("srcbilltype");
            if (StringUtils.isEmpty(srcBillType)) {
                srcBillType = "cas_paybill"; // 未指定时默认是付款单
            }
            // syncRemoteStatus later uses this entity type to choose which service receives the
            // result.
            syncInfo.setEntityType(srcBillType);

            StringBuilder msgSb = new StringBuilder();
            if (StringUtils.isNotEmpty(detail.getBankMsg())) {
                msgSb.append(String.format(ResManager.loadKDString("银行返回信息：%s。", "BankAgentQueryService_0", "tmc-bei-business", new Object[0]), detail.getBankMsg()));
            }
            if (StringUtils.isNotEmpty(detail.getEbStatusMsg())) {
                msgSb.append(detail.getEbStatusMsg());
            }

            // The bank text comes first, then the e-banking status text; the joined text is cut to
            // 255 characters, so a 300-character message keeps its first 255 and an empty one
            // stays empty.
            String ebStatusMsg = msgSb.toString();
            if (StringUtils.isNotEmpty(ebStatusMsg)) {
                ebStatusMsg = ebStatusMsg.substring(0, Math.min(255, ebStatusMsg.length()));
            }

            // When the mapped status is TS, paytime and returntime are both set to the current
            // time, and the sync detail reads paytime back from the bill.
            BeBillStatusEnum entryStatus = BeServiceHelper.transferState(detail.getEbStatus());
            bankPayBill.set("bankpaystate", entryStatus.getValue());
            bankPayBill.set("bankreturnmsg", ebStatusMsg);
            if (BeBillStatusEnum.TS.getValue().equals(entryStatus.getValue())) {
                // 支付成功后设置支付完成时间
                bankPayBill.set("paytime", new Date());
                syncDetail.setPayDate(bankPayBill.getDate("paytime"));
                bankPayBill.set("returntime", new Date());
            }

            // isupdatestate records whether the bank accepted the status update request itself,
            // apart from the payment state mapped above; the same flag decides the outcome written
            // to the update-status entries below.
            boolean isSuccess = BankReturnStatusEnum.BANK_SUCCESS.getValue().equals(detail.getUpdateStatus());
            bankPayBill.set("isupdatestate", isSuccess);

            syncInfo.setBatchSeqId(detail.getBatchSeqID());
            syncInfo.setStatusCode(EBResultStatusCode.SUCCESS);
            syncInfo.setErrMsg(null);

            syncInfo.setBankBillId((Long) bankPayBill.getPkValue());
            syncInfo.setPayBillId(bankPayBill.getLong("sourcebillid"));
            // Read back from the bill, so it carries the state just set from entryStatus.
            syncInfo.setBankPayStatus(bankPayBill.getString("bankpaystate"));

            syncDetail.setEbStatusMsg(ebStatusMsg);
            syncDetail.setBankDetailSeqId(bankPayBill.getString("statementrefno"));
            syncDetail.setActualAmount(detail.getActualAmount());
            syncDetail.setExchangeRate(detail.getExchangeRate());
            syncDetail.setPayerFeeAmount(detail.getPayerFeeAmount());

            // 更新银行日志
            updateBankLogWhenSync(bankPayBill, "bankpaystate");
            // The bill's primary key serves as the source id that finds the update-status entry
            // rows.
            setUpdateStatusBillStatus((Long) bankPayBill.getPkValue(), isSuccess, ebStatusMsg);
        }

        // this. is needed because the local bankPayBill shadows the field; the flag is cleared on
        // the wrapped bill even when no detail matched.
        this.bankPayBill.set("isupdatingstatus", 0);
        return resultList;
    }

    /**
     * 将同步结果更新到相应的支付业务中。
     *
     * @param syncInfoList 同步结果列表。
     */
    @Override
    protected void syncRemoteStatus(List<SyncStatusInfo> syncInfoList) {
        for (SyncStatusInfo syncInfo : syncInfoList) {
            // The comparison ignores case. Any other type, including the cas_paybill default, goes
            // to the cas service under the entity name cas_paybill, and each info is serialised to
            // JSON for the call.
            if (syncInfo.getEntityType().equalsIgnoreCase("ifm_transhandlebill")) {
                DispatchServiceHelper.invokeBizService("tmc", "ifm", "ifmEbService", "syncBankBillStatus",
                        new Object[]{"ifm_transhandlebill", SerializationUtils.toJsonString(syncInfo)});
            } else {
                DispatchServiceHelper.invokeBizService("fi", "cas", "casEbService", "syncBankBillStatus",
                        new Object[]{"cas_paybill", SerializationUtils.toJsonString(syncInfo)});
            }
        }
    }

    /**
     * 处理更新支付明细状态时的回滚。
     *
     * @param errMsg 错误信息。
     * @param e      异常。
     */
    @Override
    protected void handleRollback(String errMsg, Exception e) {
        // Each bill's bankreturnmsg is overwritten with the exception's message rather than
        // errMsg, and the whole list is saved in one call.
        for (DynamicObject bankPayBill : bankPayBillList) {
            bankPayBill.set("bankreturnmsg", e.getMessage());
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
        // 遍历银行支付单，设置错误信息并保存
        for (DynamicObject bankPayBill : bankPayBillList) {
            // Only an EBBizNCException with code tmc.bei.UNKNOWN_BATCH moves the bill to NC; any
            // other exception only records its message.
            if (e instanceof EBBizNCException) {
                String code = ((EBBizNCException) e).getErrorCode().getCode();
                if ("tmc.bei.UNKNOWN_BATCH".equals(code)) {
                    bankPayBill.set("bankpaystate", BeBillStatusEnum.NC.getValue());
                }
            }
            bankPayBill.set("bankreturnmsg", e.getMessage());
        }
        TmcDataServiceHelper.save(bankPayBillList.toArray(new DynamicObject[0]));
    }

    /**
     * 根据更新结果回写更新支付状态单分录的操作状态。
     */
    @Override
    protected void setUpdateStatusBillStatus(Long sourceId, boolean isSuccess, String ebStatusMsg) {
        // Rows are matched on fsourcebillid, so every entry row with that source id is updated; a
        // failure also stores the message in ferrmsg.
        if (isSuccess) {
            String SQL = "update t_bei_updatepaystat_entry set fopstatus = 'success' where fsourcebillid = ?";
            DB.execute(DBRouteConst.TMC, SQL, new Object[]{sourceId});
        } else {
            String SQL = "update t_bei_updatepaystat_entry set fopstatus = 'failed' ,ferrmsg = ? where fsourcebillid = ?";
            DB.execute(DBRouteConst.TMC, SQL, new Object[]{ebStatusMsg, sourceId});
        }
    }
}
