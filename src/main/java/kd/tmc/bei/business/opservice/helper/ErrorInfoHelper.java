/*
 * Turns bank-enterprise results into operation error entries. The two public methods each pass
 * field accessors to one generic convert. A result becomes an error only when it carries a
 * message, and the entry's primary key is the result's bill id.
 */
package kd.tmc.bei.business.opservice.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 银企结果转换为操作错误信息
 */
public class ErrorInfoHelper {

    /**
     * 有错误信息的下载结果，各转为一条错误，主键为银行账户
     */
    public static List<OperateErrorInfo> convertErrorInfos(List<TransDetailResult> results) {
        return convert(results, TransDetailResult::getErrMsg, TransDetailResult::getBillId);
    }

    /**
     * 有错误信息的余额查询结果，各转为一条错误，主键为银行账户
     */
    public static List<OperateErrorInfo> convertBalanceErrorInfos(List<BalanceResult> results) {
        return convert(results, BalanceResult::getErrMsg, BalanceResult::getBillId);
    }

    /**
     * Returns a new list. It is empty when results is empty or when no result has a message.
     * Example: three results with only one message produce one error entry. The errMsg accessor is
     * applied twice for each result that is kept.
     */
    private static <T> List<OperateErrorInfo> convert(List<T> results, Function<T, String> errMsg, Function<T, Object> billId) {
        List<OperateErrorInfo> errorInfos = new ArrayList<>(results.size());
        for (T result : results) {
            if (EmptyUtil.isNoEmpty(errMsg.apply(result))) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Error);
                errorInfo.setMessage(errMsg.apply(result));
                errorInfo.setPkValue(billId.apply(result));
                errorInfos.add(errorInfo);
            }
        }
        return errorInfos;
    }
}
