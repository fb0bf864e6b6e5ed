// Stand-in for the bank-enterprise application's plug-in of a bank bill's status change (updatestatus): hands the states asked to the bank service facade.
package kd.tmc.bei.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

public class BankBillUpdateStatusService extends AbstractTmcBizOppService {

    /**
     * Variables: "entryaimstatus" {bill id: {entry id (a bank payment bill's own id): state}} and
     * "directUpdateIdList" [bill ids changed without asking the bank]. A bill the facade reports failed
     * carries its message.
     */
    @Override
    public void process(DynamicObject[] dataEntities) {
        Map<Long, Map<Long, String>> statusMap = new HashMap<>();
        JSONObject aims = JSON.parseObject(getOperationVariable().getOrDefault("entryaimstatus", "{}"));
        for (String billId : aims.keySet()) {
            Map<Long, String> entries = new HashMap<>();
            aims.getJSONObject(billId).forEach((k, v) -> entries.put(Long.valueOf(k), String.valueOf(v)));
            statusMap.put(Long.valueOf(billId), entries);
        }
        List<Long> directIds = JSON.parseArray(getOperationVariable().getOrDefault("directUpdateIdList", "[]"), Long.class);
        List<EBResult> results = EBServiceFacadeFactory.getBankService().updateStatus(dataEntities, directIds, statusMap);
        for (EBResult result : results) {
            if (result.getStatusCode() != EBResultStatusCode.SUCCESS) {
                OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, result.getBankBillId());
                info.setMessage(result.getErrMsg());
                getOperationResult().addErrorInfo(info);
            }
        }
    }
}
