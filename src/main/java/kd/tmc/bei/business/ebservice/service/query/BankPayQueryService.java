/*
 * Synchronizes the bank-side payment status of a batch of bank pay bills that share the first
 * bill's serial number as batch id. The query request is built as an overseas or domestic payment
 * query depending on the first bill. handlePayDetails applies each returned detail of this batch
 * to the bill with the same id, setting state, amounts on success, messages, reference number,
 * configured extension fields and refund flag, and returns one sync record per applied detail
 * while sending notices for refunded bills. syncRemoteStatus then forwards those records to the
 * business documents, either by direct service call or through a message queue. The exception and
 * rollback handlers store the error message on every bill and save them.
 */
package kd.tmc.bei.business.ebservice.service.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.ebservice.log.BankLogInfoFactory;
import kd.tmc.bei.business.ebservice.request.QueryOverseaPayRequestBuilder;
import kd.tmc.bei.business.ebservice.request.QueryPayRequestBuilder;
import kd.tmc.bei.business.ebservice.request.datasource.bankpay.BankPayRequestDataSource;
import kd.tmc.bei.business.helper.BankPayQueryExtHelper;
import kd.tmc.bei.common.enums.BeiMsgTemplateEnum;
import kd.tmc.bei.common.helper.BankCateHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.helper.NoticeMsgHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayBody;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

public class BankPayQueryService extends AbstractQueryService {

    private static Log logger = LogFactory.getLog(BankPayQueryService.class);

    /**
     * Serial number of the first bill, used both as the request batch id and to discard details
     * belonging to other batches.
     */
    private String batchSeqId;



    public BankPayQueryService(List<DynamicObject> bankPayBillList, boolean isForceQuery) {
        super(bankPayBillList, isForceQuery);
        // The list must not be empty, because batch id, request type, bank category and log info
        // are all derived from its first element.
        this.batchSeqId = bankPayBillList.get(0).getString("serialnumber");
    }

    /**
     * 处理查询结果
     *
     * @param details 明细集合
     */
    @Override
    protected List<SyncStatusInfo> handlePayDetails(List<PayDetail> details) {
        // Returns one SyncStatusInfo per detail that belongs to this batch and matches a bill,
        // each holding one SyncStatusDetail; bills are only changed in memory here.
        List<SyncStatusInfo> resultList = new ArrayList<>(bankPayBillList.size());
        // 按id索引银行付款单，用于匹配查询结果明细
        Map<Object, DynamicObject> idToBankBillMap = bankPayBillList.stream().collect(Collectors.toMap(o -> o.getString("id"),
                Function.identity()));
        // Gathers bills flagged as refunded so one batch notice can be sent after the loop.
        List<DynamicObject> noticeBankPayBills = new ArrayList<>(10);
        for (int i = 0; i < details.size(); ++i) {
            PayDetail detail = details.get(i);
            // Only details whose batch id equals this service's batch id are applied; all others
            // are ignored.
            if (!Objects.equals(batchSeqId, detail.getBatchSeqID())) {
                continue;
            }
            // The detail sequence id must equal the bill id as a string; unmatched details are
            // skipped without a record.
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
            syncInfo.setEntityType(srcBillType);

            // 转换为标准银行状态
            BeBillStatusEnum entryStatus = BeServiceHelper.transferState(detail.getEbStatus());
            // 判断是否需要更新日志状态
            String oldState = bankPayBill.getString("bankpaystate");
            // Computed before the state is overwritten so the bank log is touched only on a real
            // change.
            boolean needUpdateBankLogState = !oldState.equals(entryStatus.getValue());
            // 更新银企状态
            bankPayBill.set("bankpaystate", entryStatus.getValue());

            // The payment time, receipt time and returned amounts are recorded only when the
            // normalized state equals the TS value.
            if (BeBillStatusEnum.TS.getValue().equals(entryStatus.getValue())) {
                // 付款成功时，记录付款时间
                bankPayBill.set("paytime", new Date());
                // The sync detail reads the payment time back from the bill so both carry the same
                // value.
                syncDetail.setPayDate(bankPayBill.getDate("paytime"));
                // 成功时,更新收到银行回执的时间
                bankPayBill.set("returntime", new Date());
                // 设置实际付款金额
                if (EmptyUtil.isNoEmpty(detail.getActualAmount())) {
                    // Each returned figure is written only when present, so an empty value keeps
                    // the amount already on the bill.
                    bankPayBill.set("exchangeamount", new BigDecimal(detail.getActualAmount()));
                }
                // 实际使用汇率
                if (EmptyUtil.isNoEmpty(detail.getExchangeRate())) {
                    bankPayBill.set("agreedrate", new BigDecimal(detail.getExchangeRate()));
                }
                // 设置付款手续费
                if (EmptyUtil.isNoEmpty(detail.getPayerFeeAmount())) {
                    bankPayBill.set("payerfee", new BigDecimal(detail.getPayerFeeAmount()));
                }
            }

            // 拼接状态描述与银行返回描述
            StringBuilder msgSb = new StringBuilder();
            // The localized bank message comes first, followed by the bank service status message.
            if (StringUtils.isNotEmpty(detail.getBankMsg())) {
                msgSb.append(String.format(ResManager.loadKDString("银行返回信息：%s。", "BankAgentQueryService_0",
                        "tmc-bei-business", new Object[0]), detail.getBankMsg()));
            }
            if (StringUtils.isNotEmpty(detail.getEbStatusMsg())) {
                msgSb.append(detail.getEbStatusMsg());
            }
            String ebStatusMsg = msgSb.toString();
            if (StringUtils.isNotEmpty(ebStatusMsg)) {
                // The combined text is cut to 255 characters; an empty text is stored as is.
                ebStatusMsg = ebStatusMsg.substring(0, Math.min(255, ebStatusMsg.length()));
            }
            bankPayBill.set("bankreturnmsg", ebStatusMsg);

            // Only a null unified reference falls back to the bank detail sequence id; an empty
            // string is kept.
            String kdFlagId = detail.getKdFlagID();
            // 统一流水号为空时，使用银行明细流水号
            if (kdFlagId == null) {
                logger.info("kdFlagId is null");
                kdFlagId =  detail.getBankDetailSeqId();
            }
            // 设置统一流水号
            bankPayBill.set("statementrefno", kdFlagId);

            // 设置自定义扩展字段
            Map<String, String> extFieldMap = BankPayQueryExtHelper.getPayQueryResultExtFields();
            // Map keys name one of the four reserved result values and map values name the bill
            // property to fill; entries whose property is blank or absent on the bill are skipped.
            for (Map.Entry<String, String> entry : extFieldMap.entrySet()) {
                // 此处bankPayBill指付款单对象
                String extField = entry.getValue();
                if (EmptyUtil.isNoEmpty(extField) && bankPayBill.containsProperty(extField)) {
                    String key = entry.getKey();
                    String value = null;
                    switch (key) {
                        case "reversed1":
                            value = detail.getReversed1();
                            break;
                        case "reversed2":
                            value = detail.getReversed2();
                            break;
                        case "reversed3":
                            value = detail.getReversed3();
                            break;
                        case "reversed4":
                            value = detail.getReversed4();
                            break;
                        // An unrecognized key leaves value null, so the configured property is
                        // cleared.
                        default:
                            break;
                    }
                    bankPayBill.set(extField, value);
                }
            }

            // The refund flag is stored on the bill and in the sync detail, and refunded bills are
            // queued for notice.
            boolean isRefund = detailIsRefund(detail);
            bankPayBill.set("isrefund", isRefund);
            syncDetail.setRenote(isRefund);
            // 收集退票的银行付款单
            if (isRefund) {
                noticeBankPayBills.add(bankPayBill);
            }
            // The batch id is taken from this detail, which always matches this service's
            // batch.
            syncInfo.setBatchSeqId(detail.getBatchSeqID());
            syncInfo.setStatusCode(EBResultStatusCode.SUCCESS);
            syncInfo.setErrMsg(null);
            syncInfo.setBankBillId((Long) bankPayBill.getPkValue());
            syncInfo.setPayBillId(bankPayBill.getLong("sourcebillid"));
            syncInfo.setBankPayStatus(bankPayBill.getString("bankpaystate"));

            syncDetail.setEbSeqId(detail.getEbSeqId());
            syncDetail.setEbStatusMsg(ebStatusMsg);
            syncDetail.setBankMsg(detail.getBankMsg());
            syncDetail.setBankBatchSeqId(detail.getBankBatchSeqId());
            syncDetail.setBankDetailSeqId(kdFlagId);
            syncDetail.setResponseSerialNo(detail.getResponseSerialNo());

            syncDetail.setActualAmount(detail.getActualAmount());
            syncDetail.setExchangeRate(detail.getExchangeRate());
            syncDetail.setPayerFeeAmount(detail.getPayerFeeAmount());

            // Done after all fields are set, so the log update sees the new state of the bill.
            if (needUpdateBankLogState) {
                updateBankLogWhenSync(bankPayBill, "bankpaystate");
            }
        }
        // 发送退票通知
        BeiMsgTemplateEnum msgTemplateEnum = BeiMsgTemplateEnum.BANK_PAYBILL_REFUND;
        // Called once per query, after the loop, with all refunded bills from this batch.
        NoticeMsgHelper.batchAsyncSendNoticeMsg(noticeBankPayBills, msgTemplateEnum.getTemplateNumber(), msgTemplateEnum.getMsgTag());
        return resultList;
    }


    @Override
    protected void syncRemoteStatus(List<SyncStatusInfo> syncInfoList) {
        // One publisher serves the whole loop and is closed in the finally block even if a direct
        // service call throws.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("tmc",
                "kd.tmc.bei.payquery");
        try {
            for (SyncStatusInfo syncInfo : syncInfoList) {
                // Records for the transaction handling entity are always pushed synchronously,
                // whether or not the query was forced.
                if (syncInfo.getEntityType().equalsIgnoreCase("ifm_transhandlebill")) {
                    // ifm业务单据，实时同步业务单据状态
                    DispatchServiceHelper.invokeBizService("tmc", "ifm", "ifmEbService",
                            "syncBankBillStatus", new Object[]{"ifm_transhandlebill", SerializationUtils.toJsonString(syncInfo)});
                } else {
                    // A forced query calls the cash service directly, and any exception from that
                    // call ends the loop.
                    if (isForceQuery) {
                        // 手工触发查询为实时同步，不做消息订阅
                        DispatchServiceHelper.invokeBizService("fi", "cas", "casEbService",
                                "syncBankBillStatus", new Object[]{"cas_paybill", SerializationUtils.toJsonString(syncInfo)});
                        continue;
                    }
                    // A publish failure is only logged, so the remaining records are still
                    // processed.
                    try {
                        // 发送消息，异步同步业务单据状态
                        Map<String, Object> msgParamMap = new HashMap<>();
                        msgParamMap.put("entityName", this.getEntityName());
                        msgParamMap.put("syncInfo", syncInfo);
                        pub.publish(msgParamMap);
                    } catch (Exception e) {
                        logger.error(e);
                    }
                }
            }
        } finally {
            pub.close();
        }
    }

    /**
     * 获取查询请求构造器
     */
    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // 付款结果查询
        boolean isOverseaPay = bankPayBillList.get(0).getBoolean("istranspay");
        // The first bill's transfer flag decides the request type for the whole batch.
        if (isOverseaPay) {
            return new QueryOverseaPayRequestBuilder(new BankPayRequestDataSource(this.batchSeqId, bankPayBillList));
        } else {
            return new QueryPayRequestBuilder(new BankPayRequestDataSource(this.batchSeqId, bankPayBillList), isForceQuery);
        }
    }

    public String getEntityName() {
        // Sent as the entity name in each queued sync message.
        return "bei_bankpaybill";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        // Log info is generated from the whole bill list.
        return BankLogInfoFactory.generateBankLogInfo(bankPayBillList);
    }

    public Long getBankCateId() {
        // The bank category comes from the first bill's account bank.
        return BankCateHelper.getBankCateId(bankPayBillList.get(0).getDynamicObject("accountbank"));
    }

    /**
     * 事务回滚处理操作
     *
     * @param errMsg 错误信息字符串
     * @param e      异常对象
     */
    @Override
    protected void handleRollback(String errMsg, Exception e) {
        // Every bill gets the exception message, replacing any earlier bank message, and all bills
        // are saved together.
        for (DynamicObject bankPayBill : bankPayBillList) {
            bankPayBill.set("bankreturnmsg", e.getMessage());
        }
        TmcDataServiceHelper.save(bankPayBillList.toArray(new DynamicObject[0]));
    }

    @Override
    protected void handleException(PayBody result, Exception e) {
        for (DynamicObject bankPayBill : bankPayBillList) {
            // An unknown-batch error code resets each bill's state to the NC value; any other
            // error only records the message.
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
}
