/*
 * Queries balance statements one account at a time. For each bank-and-currency group it loads each
 * account by number and takes a mutex keyed by the lock prefix plus the currency number. It calls
 * the bank service for the month range and releases the lock whatever the outcome. A busy lock, an
 * error message in the result or an exception is added to the shared OperationResult, which is
 * marked unsuccessful, and the loop moves on.
 */
package kd.tmc.bei.business.helper;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.opservice.param.ElecBalanceAccQueryParam;
import kd.tmc.bei.business.opservice.result.ElecBalanceResult;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 余额对账单查询助手：按“银行;币别”分组的银行账号，逐个账号向银行查询起止月份的余额对账单并保存
 */
public class ElecBalanceStateAccServiceHelper {

    private static final Log logger = LogFactory.getLog(ElecBalanceStateAccServiceHelper.class);

    /**
     * @param recordMap       键为“银行编码;币别编码”，值为该组的银行账号
     * @param currencyMap     币别编码对应的币别
     * @param operationResult 操作结果：查询失败的账号记为错误
     * @param lockKey         互斥锁前缀，同一账号同一币别同时只查询一次
     * @param startMonth      起始月份
     * @param endMonth        结束月份
     * @param finishKeySet    已完成对账的“账号+币别+年月”，不再处理，可为空
     */
    public static void queryRecordMapPart(Map<String, List<String>> recordMap, Map<String, DynamicObject> currencyMap,
                                          OperationResult operationResult, String lockKey, Date startMonth, Date endMonth,
                                          Set<String> finishKeySet) {
        for (Map.Entry<String, List<String>> record : recordMap.entrySet()) {
            // The currency code is the part after the first semicolon: "B01;CNY" gives "CNY". A
            // key without a semicolon throws ArrayIndexOutOfBoundsException. An unknown code gives
            // null, which fails on the next line.
            DynamicObject currency = currencyMap.get(record.getKey().split(";")[1]);
            // The lock name includes the currency, so one account can be queried for different
            // currencies at the same time.
            String lock = lockKey + currency.getString("number");
            for (String accountNumber : record.getValue()) {
                DynamicObject bankAcct = BusinessDataServiceHelper.loadSingle("bd_accountbanks",
                        new QFilter[]{new QFilter("bankaccountnumber", "=", accountNumber)});
                // When the lock is held elsewhere, the account is reported as busy and skipped.
                // The finally block below releases only locks that were acquired.
                if (!MutexServiceHelper.requestWithLostTime(bankAcct.getPkValue(), "bd_accountbanks", lock)) {
                    addError(operationResult, bankAcct, ResManager.loadKDString("正在查询余额对账单，请稍后再试。",
                            "ElecBalanceStateAccServiceHelper_0", "tmc-bei-business"));
                    continue;
                }
                try {
                    ElecBalanceAccQueryParam queryParam = new ElecBalanceAccQueryParam();
                    queryParam.setBankAcct(bankAcct);
                    queryParam.setCurrency(currency);
                    queryParam.setBeginMonth(startMonth);
                    queryParam.setEndMonth(endMonth);
                    queryParam.setQueryFromBank(true);
                    // A null finish set becomes an empty set, so no month is excluded.
                    queryParam.setFinishKey(finishKeySet == null ? new HashSet<>() : finishKeySet);
                    ElecBalanceResult result = EBServiceFacadeFactory.getBankService().queryElecBalanceAcc(queryParam);
                    logger.info("余额对账单查询 账号{} 币别{} 新增{} 错误{}", accountNumber, currency.getString("number"),
                            result.getCount(), result.getErrMsg());
                    // A non-blank error message counts as a failure even though the call returned.
                    if (EmptyUtil.isNotBlank(result.getErrMsg())) {
                        addError(operationResult, bankAcct, result.getErrMsg());
                    }
                } catch (Exception e) {
                    logger.error("余额对账单查询失败 账号" + accountNumber, e);
                    addError(operationResult, bankAcct, e.getMessage());
                } finally {
                    MutexServiceHelper.release(bankAcct.getPkValue(), "bd_accountbanks", lock);
                }
            }
        }
    }

    /**
     * Wraps the message with the account number in the localized template. Every call marks the
     * whole result unsuccessful.
     */
    private static void addError(OperationResult operationResult, DynamicObject bankAcct, String message) {
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setLevel(ErrorLevel.Error);
        errorInfo.setPkValue(bankAcct.getPkValue());
        errorInfo.setMessage(String.format(ResManager.loadKDString("银行账号%1$s：%2$s", "ElecBalanceStateAccServiceHelper_1",
                "tmc-bei-business"), bankAcct.getString("bankaccountnumber"), message));
        operationResult.addErrorInfo(errorInfo);
        operationResult.setSuccess(false);
    }
}
