package kd.tmc.bei.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.OperationServiceHelper;

/**
 * 操作执行助手：执行单据操作，不抛出异常，结果中带回成功与失败信息
 */
public class OperateServiceHelper {

    public static OperationResult execOperateWithoutThrow(String operateKey, String entityName, Object[] ids, OperateOption option) {
        OperationResult result;
        try {
            result = OperationServiceHelper.executeOperate(operateKey, entityName, ids, option);
        } catch (RuntimeException e) {
            result = new OperationResult();
            result.setSuccess(false);
            for (Object id : ids) {
                result.addErrorInfo(BeiHelper.getOperateErrorInfo(id, e.getMessage(), operateKey));
            }
        }
        return result;
    }
}
