/*
 * Downloads electronic bank receipts for a list of bank accounts over a date range and reports the
 * outcome through an OperationResult the caller passes in. Each account is handled only while this
 * task holds a mutex on it for op_receipt, and that mutex is released in a finally block. Each
 * currency of an account is downloaded on its own, so one failing currency is logged and recorded
 * as an error without stopping the others. After all accounts are done, the shared result is
 * marked failed with the collected errors, or marked successful if no error was collected.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.service.ebservice.errorcode.BeErrorCode;
import kd.tmc.fbp.service.ebservice.exception.BEBizException;

public class SyncReceiptTask implements Runnable
{
  private static final  Log logger = LogFactory.getLog(SyncReceiptTask.class);
  private Date beginDate;
  private Date endDate;
  /**
   * Owned by the caller, which reads success and errors from it after run returns.
   */
  private OperationResult operationResult;
  private List<DynamicObject> accountBanks;

  public SyncReceiptTask(Date beginDate, Date endDate, OperationResult operationResult, List<DynamicObject> accountBanks)
  { 
    this.beginDate = beginDate;
    this.endDate = endDate;
    this.operationResult = operationResult;
    this.accountBanks = accountBanks;
  }

  public void run()
  {
    List<OperateErrorInfo> errorInfos = new ArrayList<>();
    ErrorCode errorCode = new BeErrorCode().COMMON();
    String receiptLock = new BeiBizResource().getReceipt_Lock();
    for (DynamicObject accountBank : this.accountBanks) {
      // Null entries in the list are skipped without any error.
      if (accountBank != null) {
        String bankNumber = accountBank.getString("bankaccountnumber");
        String bankAcctId = accountBank.getString("id");
        // If another holder already has the lock on this account, the account is skipped and
        // reported with the receipt-lock message.
        boolean isSuccess = MutexServiceHelper.request(bankAcctId, "bd_accountbanks", "op_receipt");
        if (isSuccess) {
          try {
            DynamicObjectCollection currencyColl = accountBank.getDynamicObjectCollection("currency");
            // The try sits inside the loop, so an exception aborts only this currency.
            for (DynamicObject currency : currencyColl)
              try {
                // Currency rows keep the currency itself in fbasedataid, which is what the
                // download needs.
                currency = currency.getDynamicObject("fbasedataid");
                OperateErrorInfo operateErrorInfo = AccountBankHelper.downReceipt(accountBank, currency, this.beginDate, this.endDate);
                // A returned error is collected, and the next currency still runs.
                if (null != operateErrorInfo){
                    errorInfos.add(operateErrorInfo);
                }
              } catch (Exception e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(new StringBuilder().append("\n").append(String.format(ResManager.loadKDString("电子回单同步账号%1$s，币种%2$s，错误日志：%3$s。",
                        "SyncReceiptTask_0", "tmc-bei-business", new Object[0]), bankNumber, currency.getString("number"), ExceptionUtils.getExceptionStackTraceMessage(e))).toString());
                operateErrorInfo.setPkValue(Long.valueOf(bankAcctId));
                errorInfos.add(operateErrorInfo);
              }
          }
          catch (Exception e) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            this.operationResult.setMessage(ExceptionUtils.getExceptionStackTraceMessage(e));
            this.operationResult.setSuccess(false);
            throw new BEBizException(errorCode, new String[] { e.getMessage() });
          } finally {
            // Releases the lock on every path, including the rethrow above.
            MutexServiceHelper.release(bankAcctId, "bd_accountbanks", "op_receipt");
          }
        } else {
          // The resource text is used as a format with the account number filled in.
          String message = String.format(receiptLock, new Object[] { bankNumber });
          OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
          operateErrorInfo.setLevel(ErrorLevel.Error);
          operateErrorInfo.setMessage(message);
          operateErrorInfo.setPkValue(Long.valueOf(bankAcctId));
          errorInfos.add(operateErrorInfo);
        }
      }
    }
    // The result is set only once, after every account; it shows no message, leaving the caller to
    // present the error list.
    if (!errorInfos.isEmpty()) {
      this.operationResult.setSuccess(false);
      this.operationResult.setAllErrorInfo(errorInfos);
      this.operationResult.setShowMessage(false);
    } else {
      this.operationResult.setSuccess(true);
    }
  }
}
