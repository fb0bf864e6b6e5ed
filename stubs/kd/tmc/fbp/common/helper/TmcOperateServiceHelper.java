// Stand-in for the base library's operation helper: runs an operation through the platform and returns its result.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.OperationServiceHelper;

public class TmcOperateServiceHelper {
    public static OperationResult execOperateWithoutThrow(String operateKey, String entityName, Object[] ids, OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey, entityName, ids, option);
    }
}
