// Stand-in for the platform's operation service under its operation package: the same as kd.bos.servicehelper.OperationServiceHelper.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operateKey, String entityName, Object[] pks, OperateOption option) {
        return kd.bos.servicehelper.OperationServiceHelper.executeOperate(operateKey, entityName, pks, option);
    }
}
