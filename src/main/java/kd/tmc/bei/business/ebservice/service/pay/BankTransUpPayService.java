/*
 * Pays a single entry of an upward bank-transfer bill, tracking the entry and its bill through
 * submission, response and failure. beforeDoRequest moves that entry from OP to OS in the
 * database, then sets status, a generated serial number, submit time and bill paystate on the
 * entities and saves them. A response is accepted only when it has exactly one detail whose
 * sequence id equals the entry's key. The bank and business rollback hooks share one path that
 * sets entry and bill to NC and marks each result from getEBResult() as an error.
 */
package kd.tmc.bei.business.ebservice.service.pay;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.ebservice.log.BankLogInfoFactory;
import kd.tmc.bei.business.ebservice.request.PayRequestBuilder;
import kd.tmc.bei.business.ebservice.request.datasource.banktrans.BankTransUpRequestDataSource;
import kd.tmc.bei.common.helper.BankCateHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.log.bean.BankLogDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.errorcode.EBBizErrorCode;
import kd.tmc.fbp.service.ebservice.exception.EBSQLException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

/**
 * 上划款业务网银支付
 *
 */
public class BankTransUpPayService extends AbstractPayService {

    /**
     * Bill whose entry is paid; saved after each state change and used for the log and request
     * data.
     */
    private DynamicObject bankTransUpBill;

    /**
     * The one entry paid by this service, matched against the bill's entry collection by id.
     */
    private DynamicObject entry;

    public BankTransUpPayService(DynamicObject bankTransUpBill, DynamicObject entry, boolean isBankPay) {
        super(isBankPay);
        this.bankTransUpBill = bankTransUpBill;
        this.entry = entry;
    }

    /**
     * The SQL update is guarded on status OP, so an entry already submitted or settled is rejected
     * before any entity field changes.
     */
    @Override
    protected void beforeDoRequest() {
        // 检查数据限制：数据库未提交
        boolean updateStatusSuccess = DB.execute(
                DBRouteConst.TMC,
                "update t_bei_banktransup_entry set FStatus = ? where fentryid = ? and FStatus = ?",
                new Object[]{BeBillStatusEnum.OS.getValue(), entry.getPkValue(), BeBillStatusEnum.OP.getValue()}
        );
        // Fails when DB.execute reports false for the guarded update.
        if (!updateStatusSuccess) {
            throw new EBSQLException(new EBBizErrorCode().UPDATE_SQL_EXCEPTION());
        }
        DynamicObjectCollection entries = bankTransUpBill.getDynamicObjectCollection("entrys");
        for (DynamicObject entryEntity : entries) {
            // The sets go to the entry field itself, and happen only when the bill's entry
            // collection holds an entry with the same id.
            if (entryEntity.getString("id").equals(entry.getString("id"))) {
                entry.set("status", BeBillStatusEnum.OS.getValue());
                // Unlike the batch service, each submission gets a freshly generated serial
                // number.
                entry.set("serialnumber", BeServiceHelper.generateSerialNumber());
            }
        }
        bankTransUpBill.set("submittime", new Date());
        bankTransUpBill.set("paystate", BeBillStatusEnum.OS.getValue());
        SaveServiceHelper.save(new DynamicObject[]{bankTransUpBill});
    }

    /**
     * Expects exactly one detail. Zero, two or more details, or a detailSeqID that differs from
     * the entry's key string, all end in the KDBizException below.
     */
    @Override
    protected List<SyncStatusInfo> handleSuccessResult(List<PayDetail> details) {

        // detail 的 detailSeqId 与 bankTransUpEntry
        // 的 fentryid 匹配成功才算数,存在不能匹配的情况则认为不是当前业务单
        if (details.size() == 1 &&
                details.get(0).getDetailSeqID().equals(entry.getPkValue().toString())
        ) {
            PayDetail firstDetail = details.get(0);
            SyncStatusInfo syncInfo = new SyncStatusInfo();
            List<SyncStatusDetail> detailList = new ArrayList<>(details.size());
            syncInfo.setDetailList(detailList);
            // The batch id comes from the response rather than from anything stored locally.
            syncInfo.setBatchSeqId(firstDetail.getBatchSeqID());
            syncInfo.setStatusCode(EBResultStatusCode.SUCCESS);
            syncInfo.setErrMsg(null);
            syncInfo.setBankBillId((Long) bankTransUpBill.getPkValue());
            syncInfo.setPayBillId(bankTransUpBill.getLong("sourcebillid"));
            syncInfo.setEntityType("fca_transupbill");
            syncInfo.setBankPayStatus(bankTransUpBill.getString("paystate"));
            SyncStatusDetail syncDetail = new SyncStatusDetail();
            detailList.add(syncDetail);
            syncDetail.setEbSeqId(firstDetail.getEbSeqId());
            syncDetail.setEbStatusMsg(firstDetail.getEbStatusMsg());
            syncDetail.setBankMsg(firstDetail.getBankMsg());
            syncDetail.setBankBatchSeqId(firstDetail.getBankBatchSeqId());
            syncDetail.setBankDetailSeqId(firstDetail.getBankDetailSeqId());
            syncDetail.setResponseSerialNo(firstDetail.getResponseSerialNo());
            // The source entry id links the result back to the originating business entry.
            syncDetail.setPayBillEntryId(entry.getLong("sourceentryid"));
            return Collections.singletonList(syncInfo);
        }

        throw new KDBizException(ResManager.loadKDString("提交银企失败, 未接收到有效的银企云返回信息。",
                "BankTransUpPayService_0", "tmc-bei-business"));
    }

    /**
     * Sets the entry to OS but writes bankreturnmsg only when errMsg carries the pre-processing
     * prefix. In that case the entry id must be a key in the parsed map, or parsing must fail.
     */
    @Override
    protected void handleEBException(String errMsg) {
        for (DynamicObject entryObj : bankTransUpBill.getDynamicObjectCollection("entrys")) {
            // The match is on primary key and the sets go to the entry field. With no matching
            // entry in the bill, only the save happens.
            if (entry.getPkValue().equals(entryObj.getPkValue())) {
                entry.set("status", BeBillStatusEnum.OS.getValue());

                String preError = String.format(ResManager.loadKDString("处理前失败%s", "EBBizErrorCode_5", "tmc-fbp-mservice"), ":");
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
                        entry.set("bankreturnmsg", errMsg);
                    }
                }

            }
        }

        TmcDataServiceHelper.save(new DynamicObject[]{bankTransUpBill});
    }

    @Override
    protected void handleBankPayRollback(String errMsg) {
        rollback(errMsg);
    }

    @Override
    protected void handleBizPayRollback(String errMsg) {
        rollback(errMsg);
    }

    /**
     * Sets both the entry and the bill to NC with the error text, then marks every result from
     * getEBResult() as ERROR. Bank-side and business-side failures are therefore treated alike.
     */
    private void rollback(String errMsg) {
        // 回滚分录及单据的支付状态，并记录错误信息
        DynamicObjectCollection entrys = bankTransUpBill.getDynamicObjectCollection("entrys");
        // 如果与银行接口交互失败, 则回滚状态
        for (DynamicObject entryObj : entrys) {
            // As in the other hooks, the entry field is changed only when the bill's collection
            // contains it.
            if (entry.getPkValue().equals(entryObj.getPkValue())) {
                entry.set("status", BeBillStatusEnum.NC.getValue());
                entry.set("bankreturnmsg", errMsg);
            }
        }
        // The bill's paystate follows this single entry even if the bill has other entries.
        bankTransUpBill.set("paystate", BeBillStatusEnum.NC.getValue());
        TmcDataServiceHelper.save(new DynamicObject[]{bankTransUpBill});
        // 将返回结果标记为失败
        for (SyncStatusInfo result : getEBResult()) {
            result.setStatusCode(EBResultStatusCode.ERROR);
        }
    }

    @Override
    protected List<DynamicObject> getBankBillList() {
        // Wraps the one bill so base-class logic written for lists can process it.
        return Collections.singletonList(bankTransUpBill);
    }

    /**
     * Entity name of the up-transfer bill; nothing in this class reads it.
     */
    public String getEntityName() {
        return "bei_banktransupbill";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        // The factory builds the log from the whole bill. The total and each detail amount are
        // then replaced with this entry's transamt, so the log reflects only the amount sent in
        // this request.
        BankLogInfo bankLogInfo = BankLogInfoFactory.generateBankTransLog(Collections.singletonList(bankTransUpBill));
        BigDecimal amt = entry.getBigDecimal("transamt");
        bankLogInfo.setPayTotalAmt(amt);
        for (BankLogDetail detail : bankLogInfo.getLogDetailList()) {
            detail.setPayAmt(amt);
        }
        return bankLogInfo;
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        BankTransUpRequestDataSource bankTransUpPayRequestDataSource = new BankTransUpRequestDataSource(bankTransUpBill, entry);
        return new PayRequestBuilder("pay_for_capital_allocation", bankTransUpPayRequestDataSource, true);
    }

    public Long getBankCateId() {
        // The bank category comes from the entry's subacct, not from a bill-level account.
        return BankCateHelper.getBankCateId(entry.getDynamicObject("subacct"));
    }
}
