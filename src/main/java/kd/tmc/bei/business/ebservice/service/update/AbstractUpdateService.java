/*
 * Syncs bank payment status from a bank-enterprise response. handleResultBody parses the body into
 * pay details and lets the subclass apply them to the bills. It then saves the bills in a new
 * transaction and only after that commits pushes the status onward through syncRemoteStatus. The
 * rollback and error paths record an EBResult first, then run an overridable hook in its own new
 * transaction. Shared helpers write status to the bank log asynchronously, derive a bill status
 * from entry statuses by priority, and mark rows of the status-update entry table.
 */
package kd.tmc.bei.business.ebservice.service.update;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayBody;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

/**
 * description: 银行支付服务抽象基类
 */
public abstract class AbstractUpdateService implements IEBService<EBResult> {
    /**
     * Stays null until handleResultBody finishes, rollback or handleEBException runs, or
     * setEbResult is called; handleResultBody sets it only after saving and remote sync both
     * succeed.
     */
    private EBResult ebResult;
    private static Log logger = LogFactory.getLog(AbstractUpdateService.class);

    protected boolean isForceQuery;
    protected List<DynamicObject> bankPayBillList;

    public AbstractUpdateService(List<DynamicObject> bankPayBillList, boolean isForceQuery) {
        this.bankPayBillList = bankPayBillList;
        this.isForceQuery = isForceQuery;
    }

    @Override
    public boolean validate() {
        return true;
    }


    @Override
    public void beforeRequest() {
        //do nothing
    }

    @Override
    public void handleResultBody(String resultBody) {
        PayBody result = JSON.parseObject(resultBody, PayBody.class);
        List<PayDetail> details = result.getDetails();
        // A null or empty detail list is rejected before any transaction opens, so no bill is
        // saved.
        if (details == null || details.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("同步状态时，银企返回的付款明细为空。详情请查看同步日志。", "BankAgentPayQueryStragety_0", "tmc-bei-business", new Object[0]));
        }
        List<SyncStatusInfo> syncInfoList;
        // handlePayDetails changes the bills in memory and save persists them in the same new
        // transaction; any exception marks it for rollback and is rethrown, which also skips
        // remote sync and the success result.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                syncInfoList = handlePayDetails(details);
                SaveServiceHelper.save(bankPayBillList.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        // Runs after the transaction block has closed, so a failure here leaves the saved bills
        // committed while ebResult is not set to SUCCESS.
        syncRemoteStatus(syncInfoList);
        ebResult = new EBResult();
        ebResult.setStatusCode(EBResultStatusCode.SUCCESS);
        ebResult.setErrMsg(null);
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        // The ROLLBACK result is recorded before the hook runs, so it stays in place even if the
        // hook throws.
        ebResult = new EBResult();
        ebResult.setStatusCode(EBResultStatusCode.ROLLBACK);
        ebResult.setErrMsg(errMsg);
        try (TXHandle tx = TX.requiresNew()) {
            try {
                this.handleRollback(errMsg, e);
            } catch (Exception ee) {
                tx.markRollback();
                throw ee;
            }
        }
    }

    @Override
    public void handleEBException(String body, String errMsg, Exception e) {
        ebResult = new EBResult();
        ebResult.setStatusCode(EBResultStatusCode.ERROR);
        ebResult.setErrMsg(errMsg);
        // An error code is copied only from EBBizNCException; other exceptions leave it unset.
        if (e instanceof EBBizNCException) {
            EBBizNCException be = (EBBizNCException) e;
            ebResult.setErrCode(be.getErrorCode());
        }
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // Parsing is inside the transaction, so a malformed body also marks rollback and
                // propagates.
                PayBody result = JSON.parseObject(body, PayBody.class);
                this.handleException(result, e);
            } catch (Exception ee) {
                tx.markRollback();
                throw ee;
            }
        }
    }

    protected void updateBankLogWhenSync(DynamicObject bankBill, String bankStatusField) {
        //同步状态记录到银企日志
        ThreadPools.executeOnceIncludeRequestContext("syncBankLogStatus", () -> {
            String bankLogType = "pay";
            boolean isTransPay = bankBill.getBoolean("istranspay");
            if (isTransPay) {
                bankLogType = "overseaPay";
            }
            boolean isLinkPay = bankBill.getBoolean("islinkpay");
            if (isLinkPay) {
                bankLogType = "linkpay";
            }
            String sSQL = "update t_bei_banklogentry set fbankpaystate = ? where fbillid = ? and fbanklogtype = ? ";
            String bankPayStatus = bankBill.getString(bankStatusField);
            // When the new status is NC, rows already at TF or TS are excluded, so a final result
            // in the log is never downgraded to NC.
            if (BeBillStatusEnum.NC.getValue().equals(bankPayStatus)) {
                sSQL += " and fbankpaystate not in ('TF','TS')";
            }
            Long id = (Long) bankBill.getPkValue();
            DB.execute(DBRouteConst.TMC, sSQL,
                    new Object[]{bankPayStatus, id, bankLogType});
            logger.info("修改状态到银企日志: " + bankPayStatus);
        });
    }

    /**
     * Priority is OS, then BP, NC, PS, TF, TS, with OS as the fallback. Entries {TS, TF} give PS,
     * {TS, NC} give NC, and {TS, some other status} fall through to OS. An empty collection gives
     * TF, because allMatch on an empty stream is true and the all-failed check comes first.
     */
    protected String getPayStatus(DynamicObjectCollection entries) {
        boolean hasNCRecord = false;
        boolean hasBPRecord = false;
        boolean hasOsRecord = false;
        for (DynamicObject entry : entries) {
            Object status = entry.get("status");
            if (BeBillStatusEnum.NC.getValue().equals(status)) {
                hasNCRecord = true;
            } else if (BeBillStatusEnum.BP.getValue().equals(status)) {
                hasBPRecord = true;
            } else if (BeBillStatusEnum.OS.getValue().equals(status)) {
                hasOsRecord = true;
            }
        }
        boolean isAllSuccess = entries.stream().map(o -> o.get("status"))
                .allMatch(o -> BeBillStatusEnum.TS.getValue().equals(o));
        boolean isAllFailed = entries.stream().map(o -> o.get("status"))
                .allMatch(o -> BeBillStatusEnum.TF.getValue().equals(o));
        boolean isPartSuccess = !isAllSuccess && !isAllFailed && entries.stream().map(o -> o.get("status"))
                .allMatch(o -> BeBillStatusEnum.TF.getValue().equals(o) || BeBillStatusEnum.TS.getValue().equals(o));
        String status;
        if (hasOsRecord) {
            status = BeBillStatusEnum.OS.getValue();
        } else if (hasBPRecord) {
            status = BeBillStatusEnum.BP.getValue();
        } else if (hasNCRecord) {
            status = BeBillStatusEnum.NC.getValue();
        } else if (isPartSuccess) {
            status = BeBillStatusEnum.PS.getValue();
        } else if (isAllFailed) {
            status = BeBillStatusEnum.TF.getValue();
        } else if (isAllSuccess) {
            status = BeBillStatusEnum.TS.getValue();
        } else {
            status = BeBillStatusEnum.OS.getValue();
        }
        return status;
    }

    /**
     * Must apply the details to bankPayBillList in memory; the caller saves them and passes the
     * returned list to syncRemoteStatus.
     */
    protected abstract List<SyncStatusInfo> handlePayDetails(List<PayDetail> details);

    /**
     * Called only after the save transaction has closed without error.
     */
    protected abstract void syncRemoteStatus(List<SyncStatusInfo> syncInfoList);

    /**
     * No-op by default; runs inside handleEBException's new transaction with the parsed body.
     */
    protected void handleException(PayBody result, Exception e) {
    }

    protected void handleRollback(String errMsg, Exception e) {
    }

    @Override
    public EBResult getEBResult() {
        return ebResult;
    }

    public void setEbResult(EBResult ebResult) {
        this.ebResult = ebResult;
    }

    /*
     * 更新状态更新单分录的处理结果
     * */
    protected void setUpdateStatusBillStatus(Long sourceId, boolean isSuccess, String ebStatusMsg) {
        // Rows are matched on fsourceentryid, with the id bound as a string; only the failed
        // branch stores the message.
        if (isSuccess) {
            String SQL = "update t_bei_updatepaystat_entry set fopstatus = 'success' where fsourceentryid = ?";
            DB.execute(DBRouteConst.TMC, SQL, new Object[]{sourceId.toString()});
        } else {
            String SQL = "update t_bei_updatepaystat_entry set fopstatus = 'failed' , ferrmsg = ? where fsourceentryid = ?";
            DB.execute(DBRouteConst.TMC, SQL, new Object[]{ebStatusMsg,sourceId.toString()});
        }
    }
}
