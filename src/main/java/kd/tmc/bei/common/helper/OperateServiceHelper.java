/*
 * Runs a platform operation on bills and returns a failed OperationResult instead of throwing when
 * the operation raises a runtime exception. The overload taking objects catches and builds that
 * result itself; the overload taking primary keys delegates to TmcOperateServiceHelper.
 */
package kd.tmc.bei.common.helper;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.OperationServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 执行操作，异常不抛出而记入操作结果
 */
public class OperateServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(OperateServiceHelper.class);

    public static OperationResult execOperateWithoutThrow(String operateKey, String entityName,
                                                          DynamicObject[] dataEntities, OperateOption option) {
        try {
            return OperationServiceHelper.executeOperate(operateKey, entityName, dataEntities, option);
        } catch (RuntimeException e) {
            // Only RuntimeException is caught; the primary keys come from the passed entities, so
            // each bill gets its own error entry.
            return failed(operateKey, entityName, Arrays.stream(dataEntities).map(DynamicObject::getPkValue).toArray(), e);
        }
    }

    public static OperationResult execOperateWithoutThrow(String operateKey, String entityName,
                                                          Object[] pks, OperateOption option) {
        return TmcOperateServiceHelper.execOperateWithoutThrow(operateKey, entityName, pks, option);
    }

    /**
     * 操作失败：每张单据一条错误信息
     */
    private static OperationResult failed(String operateKey, String entityName, Object[] pks, RuntimeException e) {
        // Logs only the exception message, not the stack trace.
        LOGGER.error(String.format("operation %s on %s failed: %s", operateKey, entityName, e.getMessage()));
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        result.setMessage(e.getMessage());
        for (Object pk : pks) {
            // Each error has an empty title, the bill's key and the exception message, so two
            // bills give two entries with the same text.
            OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, pk);
            errorInfo.setMessage(e.getMessage());
            result.addErrorInfo(errorInfo);
        }
        return result;
    }
}
