/*
 * Runs as a `Runnable` that downloads bank transaction details for a set of bank accounts over a
 * date range, and records the outcome in an `OperationResult` passed in by the caller. The task
 * returns nothing, so the caller reads success or error info from that shared result object after
 * `run` finishes. `run` turns the account collection into a plain list of account objects. It
 * passes that list, the dates and the `downloadFromBank` flag to
 * `AccountBankHelper.downTransDetailsSync`, then turns the returned errors, or any exception, into
 * the result's state.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.bei.business.helper.AccountBankHelper;

/**
 * @descripiton 用于网银同步的线程
 */
public class SyncTransDetailTask implements Runnable{

    private Date startdate;
    private Date enddate;
    private OperationResult operationResult;
    private DynamicObjectCollection accountbanks;
    /**
     * Stays false when the four-argument constructor is used.
     */
    private boolean downloadFromBank;
    public SyncTransDetailTask(Date startdate,Date enddate,OperationResult operationResult,DynamicObjectCollection accountbanks){
        this.startdate = startdate;
        this.enddate = enddate;
        this.operationResult = operationResult;
        this.accountbanks = accountbanks;
    }

    public SyncTransDetailTask(Date startdate,Date enddate,OperationResult operationResult,DynamicObjectCollection accountbanks,boolean downloadFromBank){
        this.startdate = startdate;
        this.enddate = enddate;
        this.operationResult = operationResult;
        this.accountbanks = accountbanks;
        this.downloadFromBank = downloadFromBank;
    }

    @Override
    public void run() {
        // Declared outside the try so the catch can use it as a list capacity; it is still 0 if
        // the failure happens before the list size is known.
        int len=0;
        try {
            List<DynamicObject> list = new ArrayList<>();
            // In a multi-basedata collection each row is a link row, and the referenced account
            // object sits under `fbasedataid`, so each row is unwrapped before the download.
            if(accountbanks instanceof  MulBasedataDynamicObjectCollection){
                for(DynamicObject acctbanks : accountbanks){
                    list.add(acctbanks.getDynamicObject("fbasedataid"));
                }
            }else {
                // Any other collection is taken to already hold the account objects themselves.
                list = accountbanks;
            }
            len = list.size();
            List<OperateErrorInfo> operateErrorInfos = AccountBankHelper.downTransDetailsSync(list,startdate,enddate, false ,downloadFromBank);
            // A non-empty error list marks the whole result failed, carries every returned error
            // and turns message display off; an empty or null list counts as success.
            if (!CollectionUtils.isEmpty(operateErrorInfos)) {
                operationResult.setSuccess(false);
                operationResult.setAllErrorInfo(operateErrorInfos);
                operationResult.setShowMessage(false);
            }else{
                operationResult.setSuccess(true);
            }

        }catch (Exception e){
            // Whatever the exception, exactly one Error-level entry is added carrying its message;
            // `len` only sets the initial capacity.
            List<OperateErrorInfo> errorInfos = new ArrayList<>(len);
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setLevel(ErrorLevel.Error);
            operateErrorInfo.setMessage(e.getMessage());
            errorInfos.add(operateErrorInfo);
            operationResult.setSuccess(false);
            operationResult.setAllErrorInfo(errorInfos);
            operationResult.setShowMessage(false);
        }
    }





}
