/*
 * Downloads electronic receipts for a batch of bank accounts, one currency at a time, over a date
 * range built from the operation variables. Each account is locked through MutexServiceHelper
 * before any work and released in finally; an account that is already locked is skipped with an
 * error entry. Per-currency failures and errors returned by AccountBankHelper.downReceipt are
 * collected, so the remaining currencies and accounts still run. A failure outside the currency
 * loop fails the whole operation and throws. At the end, the collected errors, if any, decide the
 * operation result.
 */
package kd.tmc.bei.business.opservice.elec;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.errorcode.BeErrorCode;
import kd.tmc.fbp.service.ebservice.exception.BEBizException;

/**
 * @Description 下载回单定时任务调度服务
 */
public class ReceiptDownScheduleService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(ReceiptDownScheduleService.class);

    /**
     * Lists the account fields loaded for process; currency.fbasedataid.* brings the currency data
     * for each currency row.
     */
    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>();
        lst.add("issetbankinterface");
        lst.add("bankaccountnumber");
        lst.add("company");
        lst.add("bank");
        lst.add("currency.fbasedataid.*");
        return lst;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        List<OperateErrorInfo> errorInfos = new ArrayList<>();
        ErrorCode errorCode = new BeErrorCode().COMMON();
        String Receipt_Lock = new BeiBizResource().getReceipt_Lock();
        // Optional operation variables read once for the whole batch: day is a day count parsed as
        // an integer, and startdate and enddate are yyyy-MM-dd strings.
        String day = (String) operationVariable.get("day");
        //获取起始日期和结束日期
        String startdate= (String) operationVariable.get("startdate");
        String enddate= (String) operationVariable.get("enddate");
        for (DynamicObject accountBank : dataEntities) {
            // Null entries in the batch are skipped without an error entry.
            if(accountBank == null)continue;
            String bankNumber = accountBank.getString("bankaccountnumber");
            String bankAcctId = accountBank.getString("id");
            //获取锁失败时不下载，加错误info到结果集中去
            boolean isSuccess = MutexServiceHelper.request(bankAcctId, "bd_accountbanks", "op_receipt");
            if (isSuccess) {
                try {
                DynamicObjectCollection currencyColl = accountBank.getDynamicObjectCollection("currency");
                // By default, with no variables, the range runs from two days back to one day
                // back. With day set to 5, the start moves to five days back. A non-numeric day
                // makes parseInt throw, and the outer catch turns that into a failed operation.
                Date beginDate = DateUtils.getNextDay(new Date(), -2);
                if (StringUtils.isNotEmpty(day)) {
                    beginDate = DateUtils.getNextDay(new Date(), -Integer.parseInt(day));
                }
                Date endDate = DateUtils.getNextDay(new Date(), -1);
                //情况一：结束日期需要包括今天；情况二：执行调度计划
                if (operationVariable.containsKey("includetoday") && "1".equals(operationVariable.get("includetoday"))) {
                    // The day count is parsed only when one is given; otherwise the default start
                    // is kept. With a day count of 3, the range runs from 2 days ago up to now.
                    if (StringUtils.isNotEmpty(day)) {
                        beginDate = DateUtils.getNextDay(new Date(), -Integer.parseInt(day) + 1);
                    }
                    endDate = new Date();//当前时间：包括今天
                    logger.info("情况为 结束日期需要包括今天 的智能执行方案时，开始日期：{}",beginDate);
                    logger.info("情况为 结束日期需要包括今天 的智能执行方案时，结束日期：{}",endDate);
                }else if(!operationVariable.containsKey("includetoday") && operationVariable.containsKey("scheduling_plan_flag")){
                    endDate = new Date();//当前时间：包括今天
                    logger.info("情况为执行调度计划时，结束日期：{}",endDate);
                }
                // Explicit dates override everything above, but only when both are given; a lone
                // startdate or enddate is ignored.
                if (EmptyUtil.isNoEmpty(startdate) && EmptyUtil.isNoEmpty(enddate)) {//指定了起止日期时以其为准
                    beginDate = DateUtils.stringToDate(startdate,"yyyy-MM-dd");
                    endDate = DateUtils.stringToDate(enddate,"yyyy-MM-dd");
                }

                // Downloads each currency row separately, with the same account and date range.
                for (DynamicObject currency : currencyColl) {
                    try {
                        currency = currency.getDynamicObject("fbasedataid");
                        if(currency == null){
                            logger.info("下载电子回单币种为null,bankNumber:{},bankAcctId{}",bankNumber,bankAcctId);
                            continue;
                        }
                        // downReceipt reports a problem by returning an error entry; a null return
                        // adds nothing.
                        OperateErrorInfo operateErrorInfo =  AccountBankHelper.downReceipt(accountBank, currency, beginDate, endDate);
                        if (null != operateErrorInfo) {
                            errorInfos.add(operateErrorInfo);
                        }
                    } catch (Exception e) {
                        // A failing currency is recorded with the account number, the currency
                        // number (or "null") and the stack trace, keyed by account id, and the
                        // loop moves on to the next currency.
                        String eStr = ExceptionUtils.getExceptionStackTraceMessage(e);
                        logger.error("循环币种取下载异常：" + eStr);
                        StringBuilder errors = new StringBuilder();
                        String currNumber = "null";
                        if(EmptyUtil.isNoEmpty(currency)){
                            currNumber = currency.getString("number");
                        }
                        errors.append('\n')
                                .append(ResManager.loadKDString("账号", "ReceiptDownScheduleService_0","tmc-bei-business", new Object[0]))
                                .append(bankNumber)
                                .append(ResManager.loadKDString(" 币种", "ReceiptDownScheduleService_1","tmc-bei-business", new Object[0]))
                                .append(currNumber).append(' ')
                                .append(eStr).append(' ');
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setLevel(ErrorLevel.Error);//设置错误级别
                        operateErrorInfo.setMessage(errors.toString());//设置错误信息
                        operateErrorInfo.setPkValue(Long.valueOf(bankAcctId));//设置错误账号
                        errorInfos.add(operateErrorInfo);
                    }
                }
            } catch (Exception e) {
                // A failure outside the currency loop, such as the date parsing above, marks the
                // operation failed and aborts the batch; accounts after this one are not
                // processed, but finally still releases the lock.
                String exStr = ExceptionUtils.getExceptionStackTraceMessage(e);
                logger.error("下载电子回单异常："+exStr);
                    operationResult.setMessage(exStr);
                    operationResult.setSuccess(false);
                    throw new BEBizException(errorCode, new String[]{e.getMessage()});
                }finally {
                    //解锁账户
                    MutexServiceHelper.release(bankAcctId, "bd_accountbanks", "op_receipt");
                }
            } else {//账户已被锁定，记录错误信息
                // Uses Receipt_Lock as a format pattern, with the account number as its argument.
                String message = String.format(Receipt_Lock, bankNumber);
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);//设置错误级别
                operateErrorInfo.setMessage(message);//设置错误信息
                operateErrorInfo.setPkValue(Long.valueOf(bankAcctId));//设置错误账号
                errorInfos.add(operateErrorInfo);
            }
        }
        // Any collected error fails the operation and attaches every entry, with showMessage
        // turned off; otherwise the operation is marked successful.
        if (errorInfos.size()>0){
            operationResult.setSuccess(false);
            operationResult.setAllErrorInfo(errorInfos);
            operationResult.setShowMessage(false);
        }else{
            operationResult.setSuccess(true);
        }
        logger.info("下载电子回单操作结果:{}", JSON.toJSONString(operationResult));
    }
}
