/*
 * Queries a bank for the results of a linked (multi-leg) payment batch and writes them back onto
 * the bank pay bills supplied to the constructor, reusing the sync, logging and error handling of
 * the ordinary payment query service it extends. The response body is parsed, each returned detail
 * is applied to the bill whose id matches it, and the bills are saved in a new transaction. Only
 * after that transaction ends are the collected sync records pushed to the business documents, and
 * the service then records a successful result. Each leg's reference id is kept on the bill as one
 * combined reference string.
 */
package kd.tmc.bei.business.ebservice.service.query;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.ebservice.request.QueryLinkPayRequestBuilder;
import kd.tmc.bei.business.ebservice.request.datasource.bankpay.BankPayRequestDataSource;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;
import kd.tmc.fbp.webapi.ebentity.biz.querylinkpay.QueryLinkPayDetail;
import kd.tmc.fbp.webapi.ebentity.biz.querylinkpay.QueryLinkPayResponseBody;

public class BankLinkPayQueryService extends BankPayQueryService  {

    private static Log logger = LogFactory.getLog(BankLinkPayQueryService.class);

    /**
     * Own copy of the batch id, because the parent's field of the same name is private; it holds
     * the first bill's serial number and is passed to the request data source.
     */
    private String batchSeqId;

    public BankLinkPayQueryService(List<DynamicObject> bankPayBillList, boolean isForceQuery) {
        super(bankPayBillList, isForceQuery);
        // The list must hold at least one bill, since the batch id is read from element zero; all
        // bills are treated as one batch.
        this.batchSeqId = bankPayBillList.get(0).getString("serialnumber");
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // Always builds a linked-payment query, unlike the parent, which chooses between overseas
        // and domestic builders.
        return new QueryLinkPayRequestBuilder(new BankPayRequestDataSource(this.batchSeqId, bankPayBillList));
    }


    @Override
    public void handleResultBody(String resultBody) {
        QueryLinkPayResponseBody result = JSON.parseObject(resultBody, QueryLinkPayResponseBody.class);
        List<QueryLinkPayDetail> details = result.getDetails();
        // A response with a null or empty detail list fails the whole query with a localized
        // business exception before any bill is changed.
        if (details == null || details.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("同步状态时，银企返回的付款明细为空。详情请查看同步日志。",
                    "BankAgentPayQueryStragety_0", "tmc-bei-business", new Object[0]));
        }
        List<SyncStatusInfo> syncInfoList;

        // handleDetails and the save run in a fresh transaction, so bill changes and the bank log
        // updates it triggers commit or roll back together, independent of any caller transaction.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                syncInfoList = handleDetails(details);
                SaveServiceHelper.save(bankPayBillList.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                // The rollback is marked before the exception is rethrown, so a failed detail
                // leaves no partially updated bills saved and syncRemoteStatus is never reached.
                tx.markRollback();
                throw e;
            }
        }
        // 事务外同步企业端业务单据状态
        this.syncRemoteStatus(syncInfoList);

        // The success result is set only after the remote sync has been attempted; an exception
        // thrown there skips it.
        EBResult ebResult = new EBResult();
        ebResult.setStatusCode(EBResultStatusCode.SUCCESS);
        ebResult.setErrMsg(null);
        this.setEbResult(ebResult);
    }

    /**
     * 处理查询结果
     *
     * @param details 明细集合
     */
    protected List<SyncStatusInfo> handleDetails(List<QueryLinkPayDetail> details) {
        // Builds one SyncStatusInfo per detail that matches a bill, each with a single
        // SyncStatusDetail, while updating state, message and reference number on the bill itself;
        // the caller saves the bills. Details are not filtered by batch id here. Duplicate bill
        // ids would make Collectors.toMap throw IllegalStateException.
        List<SyncStatusInfo> resultList = new ArrayList<>(bankPayBillList.size());
        // 按id索引银行付款单，用于匹配查询结果明细
        Map<Object, DynamicObject> idToBankBillMap = bankPayBillList.stream().collect(Collectors.toMap(o -> o.getString("id"),
                Function.identity()));
        for (int i = 0; i < details.size(); ++i) {
            QueryLinkPayDetail detail = details.get(i);
            // Details are matched by their detail sequence id against the bill id as a string;
            // details for unknown bills are silently skipped.
            DynamicObject bankPayBill = idToBankBillMap.get(detail.getDetailSeqID());
            if (bankPayBill == null) {
                continue;
            }
            SyncStatusInfo syncInfo = new SyncStatusInfo();
            resultList.add(syncInfo);
            List<SyncStatusDetail> detailList = new ArrayList<>(details.size());
            syncInfo.setDetailList(detailList);
            SyncStatusDetail syncDetail = new SyncStatusDetail();
            detailList.add(syncDetail);

            String srcBillType = bankPayBill.getString("srcbilltype");
            // 兼容老数据
            if (StringUtils.isEmpty(srcBillType)) {
                // 兼容绑定范围内的，之前没有来源单据类型，来源单据Id这两个字段，那么默认全给为现金付款单
                srcBillType = "cas_paybill";
            }
            // Decides later both how the bank detail id is chosen and, in syncRemoteStatus, where
            // the sync record is sent.
            syncInfo.setEntityType(srcBillType);

            // 转换为标准银行状态
            BeBillStatusEnum entryStatus = BeServiceHelper.transferState(detail.getStatus());
            // 判断是否需要更新日志状态
            String oldState = bankPayBill.getString("bankpaystate");
            // The old state must be read before it is overwritten below, otherwise the log update
            // check could never see a change.
            boolean needUpdateBankLogState = !oldState.equals(entryStatus.getValue());

            // 更新银企状态
            bankPayBill.set("bankpaystate", entryStatus.getValue());

            // 状态描述，最多保留255个字符
            StringBuilder msgSb = new StringBuilder();
            if (StringUtils.isNotEmpty(detail.getStatusMsg())) {
                msgSb.append(detail.getStatusMsg());
            }
            String ebStatusMsg = msgSb.toString();
            if (StringUtils.isNotEmpty(ebStatusMsg)) {
                // Keeps at most the first 255 characters; for example a 300-character message is
                // cut to characters 0 to 254.
                ebStatusMsg = ebStatusMsg.substring(0, Math.min(255, ebStatusMsg.length()));
            }
            bankPayBill.set("bankreturnmsg", ebStatusMsg);

            // 按联动支付各环节取流水号
            List<PayDetail> payDetails = detail.getDetails();
            String left = "";
            String middle = "";
            String right = "";
            // Each leg type fills one slot; when several details share a slot, the last one in
            // list order wins, and a slot with no detail stays empty.
            for (PayDetail payDetail : payDetails) {
                String type = payDetail.getType();
                if ("linkPay_transDown".equals(type) || "linkPay_native".equals(type)) {
                    left = payDetail.getKdFlagID();
                }
                if ("linkPay_pay".equals(type)) {
                    middle = payDetail.getKdFlagID();
                }
                if ("linkPay_transUp".equals(type)) {
                    right = payDetail.getKdFlagID();
                }
            }
            // For example a transDown leg "A", a pay leg "B" and no transUp leg give "A;B;".
            String flag = left + ";" + middle + ";" + right;
            bankPayBill.set("statementrefno", flag);


            syncInfo.setBatchSeqId(batchSeqId);
            syncInfo.setStatusCode(EBResultStatusCode.SUCCESS);
            syncInfo.setErrMsg(null);
            syncInfo.setBankBillId((Long) bankPayBill.getPkValue());
            syncInfo.setPayBillId(bankPayBill.getLong("sourcebillid"));
            syncInfo.setBankPayStatus(bankPayBill.getString("bankpaystate"));

            syncDetail.setEbStatusMsg(ebStatusMsg);

            // For cash pay bills, a single-leg result reports the first slot's id and any other
            // count reports the pay leg's id; other source types get the combined string.
            if (srcBillType.equals("cas_paybill")) {
                if (payDetails.size() == 1) {
                    syncDetail.setBankDetailSeqId(left);
                } else {
                    syncDetail.setBankDetailSeqId(middle);
                }
            } else {
                syncDetail.setBankDetailSeqId(flag);
            }
            // The bank log is updated only when the normalized state actually changed.
            if (needUpdateBankLogState) {
                updateBankLogWhenSync(bankPayBill, "bankpaystate");
            }
        }
        return resultList;
    }


}
