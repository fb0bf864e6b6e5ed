// Stand-in for the base library's operation helper: runs an operation through the platform's operation service.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.OperationServiceHelper;

public class TmcOperateServiceHelper {
    public static OperationResult execOperate(String operateKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey, entityName, dataEntities, option);
    }

    public static OperationResult execOperate(String operateKey, String entityName, Object[] pks, OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey, entityName, pks, option);
    }

    /** The flag lets the operation go on without asking the user anything; the stand-in never asks. */
    public static OperationResult execOperate(String operateKey, String entityName, DynamicObject[] dataEntities, OperateOption option, boolean ignoreInteraction) {
        return OperationServiceHelper.executeOperate(operateKey, entityName, dataEntities, option);
    }

    /**
     * ignoreInteraction is ignored here too; the base library uses it to run without asking the
     * user.
     */
    public static OperationResult execOperate(String operateKey, String entityName, Object[] pks, OperateOption option, boolean ignoreInteraction) {
        return OperationServiceHelper.executeOperate(operateKey, entityName, pks, option);
    }

    /** An exception of the operation comes back as a failed result with one error a record. */
    public static OperationResult execOperateWithoutThrow(String operateKey, String entityName, Object[] ids, OperateOption option) {
        try {
            return OperationServiceHelper.executeOperate(operateKey, entityName, ids, option);
        } catch (RuntimeException e) {
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            for (Object id : ids) {
                OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, id);
                errorInfo.setMessage(e.getMessage());
                result.addErrorInfo(errorInfo);
            }
            return result;
        }
    }
}
