/*
 * Base for payment services that send a batch of bank bills and turn the outcome into one
 * SyncStatusInfo per bill. Subclasses supply the bill list and the work for each stage. This class
 * writes trace logs and runs each subclass hook in its own new transaction, marking it for
 * rollback, logging and rethrowing if the hook fails. handleResultBody keeps whatever
 * handleSuccessResult returns. handleEBException and rollback first build one ERROR or ROLLBACK
 * entry per bill and then call the matching hook. getEBResult returns whichever list the last of
 * these three calls produced.
 */
package kd.tmc.bei.business.ebservice.service.pay;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.log.PayLogger;
import kd.tmc.fbp.common.log.builder.PayTraceLogBankBillBuilder;
import kd.tmc.fbp.common.log.enums.PayLogLevelEnum;
import kd.tmc.fbp.common.log.enums.PayTraceLogStepEmum;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.exception.EBSQLException;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayBody;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

/**
 * 付款服务抽象类
 */
public abstract class AbstractPayService implements IEBService<List<SyncStatusInfo>> {

    private static Log logger = LogFactory.getLog(AbstractPayService.class);
    /**
     * Stays null until handleResultBody, handleEBException or rollback assigns it; each call
     * replaces the previous list rather than adding to it.
     */
    private List<SyncStatusInfo> payResultList;
    private static PayLogger traceLogger = PayLogger.create(AbstractPayService.class);
    /**
     * Chooses which rollback hook runs: handleBankPayRollback when true, handleBizPayRollback when
     * false.
     */
    protected boolean isBankPay;

    public AbstractPayService(boolean isBankPay){
        this.isBankPay = isBankPay;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void beforeRequest() {
        // This trace entry is written before the transaction opens, so it is recorded even if the
        // hook fails.
        traceLogger.logBatch(new PayTraceLogBankBillBuilder(this.getBankBillList(), PayLogLevelEnum.INFO.getValue(), PayTraceLogStepEmum.PAY.getValue(),  "beforeCommitBe", null, null).build());
        // The hook runs in its own new transaction; on failure it is marked for rollback so its
        // writes are discarded, and the exception is rethrown so the caller still sees it.
        try(TXHandle tx = TX.requiresNew()){
            try {
                beforeDoRequest();
            } catch (Exception e) {
                tx.markRollback();
                traceLogger.logBatch(new PayTraceLogBankBillBuilder(this.getBankBillList(), PayLogLevelEnum.ERROR.getValue(), PayTraceLogStepEmum.PAY.getValue(), "beforeCommitBeError", null, e).build());
                throw e;
            }
        }
    }

    @Override
    public void handleResultBody(String resultBody) {
        traceLogger.logBatch(new PayTraceLogBankBillBuilder(this.getBankBillList(), PayLogLevelEnum.INFO.getValue(), PayTraceLogStepEmum.PAY.getValue(),  "handleResponse", null, null).build());
        PayBody payBody = JSON.parseObject(resultBody, PayBody.class);
        List<PayDetail> details = payBody.getDetails();
        try(TXHandle tx = TX.requiresNew()) {
            try {
                // If handleSuccessResult throws, the assignment never happens and the list keeps
                // its earlier value.
                payResultList = this.handleSuccessResult(details);
                traceLogger.logBatch(new PayTraceLogBankBillBuilder(this.getBankBillList(), PayLogLevelEnum.INFO.getValue(), PayTraceLogStepEmum.PAY.getValue(), "handleResponseResult", null, null).build());
            } catch (Exception e) {
                tx.markRollback();
                traceLogger.logBatch(new PayTraceLogBankBillBuilder(this.getBankBillList(), PayLogLevelEnum.ERROR.getValue(), PayTraceLogStepEmum.PAY.getValue(), "handleResponseResultError", null, e).build());
                throw e;
            }
        }

    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        traceLogger.logBatch(new PayTraceLogBankBillBuilder(this.getBankBillList(), PayLogLevelEnum.INFO.getValue(), PayTraceLogStepEmum.PAY.getValue(),  "handleEBException", null, e).build());
        // Every bill gets an ERROR entry carrying its own id and its source bill id; an error code
        // is copied only when the exception is an EBBizNCException.
        payResultList = new ArrayList<>(this.getBankBillList().size());
        for (DynamicObject bankBill : this.getBankBillList()) {
            SyncStatusInfo payResult = new SyncStatusInfo();
            payResult.setStatusCode(EBResultStatusCode.ERROR);
            payResult.setErrMsg(errMsg);
            payResult.setBankBillId(bankBill.getLong("id"));
            payResult.setPayBillId(bankBill.getLong("sourcebillid"));
            if(e instanceof  EBBizNCException){
                payResult.setErrCode(((EBBizNCException) e).getErrorCode());
            }
            payResultList.add(payResult);
        }

        // For an EBSQLException only the result entries are built; the subclass hook is not called
        // and no transaction is opened.
        if(e instanceof EBSQLException) return;

        try(TXHandle tx = TX.requiresNew()) {
            try {
                // Calls the abstract one-argument hook, not this method again.
                this.handleEBException(errMsg);
            } catch (Exception e1) {
                tx.markRollback();
                traceLogger.logBatch(new PayTraceLogBankBillBuilder(this.getBankBillList(), PayLogLevelEnum.ERROR.getValue(), PayTraceLogStepEmum.PAY.getValue(), "handleEBExceptionError", null, e1).build());
                throw e1;
            }
        }
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        traceLogger.logBatch(new PayTraceLogBankBillBuilder(this.getBankBillList(), PayLogLevelEnum.INFO.getValue(), PayTraceLogStepEmum.PAY.getValue(),  "rollback", errMsg, e).build());
        // Each bill gets a ROLLBACK entry with the message but, unlike the error path, no error
        // code.
        payResultList = new ArrayList<>(this.getBankBillList().size());
        for (DynamicObject bankBill : this.getBankBillList()) {
            SyncStatusInfo payResult = new SyncStatusInfo();
            payResult.setStatusCode(EBResultStatusCode.ROLLBACK);
            payResult.setErrMsg(errMsg);
            payResult.setBankBillId(bankBill.getLong("id"));
            payResult.setPayBillId(bankBill.getLong("sourcebillid"));
            payResultList.add(payResult);
        }
        try(TXHandle tx = TX.requiresNew()) {
            try {
                if (isBankPay){
                    this.handleBankPayRollback(errMsg);
                }else {
                    this.handleBizPayRollback(errMsg);
                }
            } catch (Exception ee) {
                tx.markRollback();
                traceLogger.logBatch(new PayTraceLogBankBillBuilder(this.getBankBillList(), PayLogLevelEnum.INFO.getValue(), PayTraceLogStepEmum.PAY.getValue(), "rollbackError", errMsg, ee).build());
                throw ee;
            }
        }

    }

    @Override
    public List<SyncStatusInfo> getEBResult() {
        return payResultList;
    }

    /**
     * Runs inside the transaction opened by beforeRequest.
     */
    protected abstract void beforeDoRequest(); 
    /**
     * Its return value becomes the result list as it stands.
     */
    protected abstract List<SyncStatusInfo> handleSuccessResult(List<PayDetail> details);
    protected abstract void handleEBException(String errMsg);
    protected abstract void handleBankPayRollback(String errMsg);
    protected abstract void handleBizPayRollback(String errMsg);
    /**
     * Called for every trace log and for building the result entries, so it is invoked several
     * times in each stage.
     */
    protected abstract List<DynamicObject> getBankBillList();
}
