package kd.tmc.bei.business.opservice.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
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
        List<OperateErrorInfo> errorInfos = new ArrayList<>(results.size());
        for (TransDetailResult result : results) {
            if (EmptyUtil.isNoEmpty(result.getErrMsg())) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Error);
                errorInfo.setMessage(result.getErrMsg());
                errorInfo.setPkValue(result.getBillId());
                errorInfos.add(errorInfo);
            }
        }
        return errorInfos;
    }
}
