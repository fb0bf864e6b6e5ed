// Stand-in for the application's operation plug-in of "missingrepair" on missing records (bei_missingreord): repairs them through the business module's helper.
package kd.tmc.bei.opplugin.detail;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.tmc.bei.business.helper.BalanceCheckErrorHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class MissingRecordRepairService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) {
        List<OperateErrorInfo> errors = BalanceCheckErrorHelper.repairMissingRecord(dataEntities);
        errors.forEach(operationResult::addErrorInfo);
    }
}
