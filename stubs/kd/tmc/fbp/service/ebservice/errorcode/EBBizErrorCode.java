// Stand-in for the base library's bank service error codes.
package kd.tmc.fbp.service.ebservice.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class EBBizErrorCode {
    public static final String BEFORE_PROCESS_CODE = "tmc.bei.BEFORE_PROCESS_FAIL";

    public ErrorCode UPDATE_SQL_EXCEPTION() {
        return new ErrorCode("tmc.bei.UPDATE_SQL_EXCEPTION", ResManager.loadKDString("单据状态已变化，请刷新后重试。", "EBBizErrorCode_1", "tmc-fbp-mservice"));
    }

    public ErrorCode RESPONSE_ISNULL() {
        return new ErrorCode("tmc.bei.RESPONSE_ISNULL", ResManager.loadKDString("银企返回结果为空。", "EBBizErrorCode_2", "tmc-fbp-mservice"));
    }

    /** The bank refused the request before processing it; the argument is ":" and the reasons by detail. */
    public ErrorCode BEFORE_PROCESS_FAIL() {
        return new ErrorCode(BEFORE_PROCESS_CODE, ResManager.loadKDString("处理前失败%s", "EBBizErrorCode_5", "tmc-fbp-mservice"));
    }

    public ErrorCode UNKNOWN_BATCH() {
        return new ErrorCode("tmc.bei.UNKNOWN_BATCH", ResManager.loadKDString("银行未收到该批次：%s", "EBBizErrorCode_6", "tmc-fbp-mservice"));
    }

    public ErrorCode UNKNOWN_ACCOUNT() {
        return new ErrorCode("tmc.bei.UNKNOWN_ACCOUNT", ResManager.loadKDString("银行不存在该账户：%s", "EBBizErrorCode_7", "tmc-fbp-mservice"));
    }

    public ErrorCode UNSUPPORTED_REQUEST() {
        return new ErrorCode("tmc.bei.UNSUPPORTED_REQUEST", ResManager.loadKDString("银行不支持该请求：%s", "EBBizErrorCode_8", "tmc-fbp-mservice"));
    }
}
