// Stand-in for the base library's bank log: one "bei_banklogentry" record per bill of each request sent.
package kd.tmc.fbp.service.ebservice.log;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.log.bean.BankLogDetail;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.EBRequest;

public class BankLogger {

    public static void log(IEBService<?> service, String operateType, EBRequest request, String errMsg) {
        BankLogInfo info = service.getBankLogInfo();
        if (info == null) {
            return;
        }
        List<BankLogDetail> details = info.getLogDetailList();
        if (details == null || details.isEmpty()) {
            BankLogDetail whole = new BankLogDetail();
            whole.setBillType(info.getEntityName());
            whole.setBillNumber(info.getBillNo());
            whole.setBillOrgId(info.getOrgid());
            whole.setPayAmt(info.getPayTotalAmt());
            details = Collections.singletonList(whole);
        }
        for (BankLogDetail detail : details) {
            DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("bei_banklogentry");
            entry.set("billid", detail.getBillId());
            entry.set("billtype", detail.getBillType());
            entry.set("billno", detail.getBillNumber());
            entry.set("orgid", detail.getBillOrgId());
            entry.set("payamt", detail.getPayAmt());
            entry.set("banklogtype", request == null || request.getHeader() == null ? null : request.getHeader().getBizType());
            entry.set("operatetype", operateType);
            entry.set("errmsg", errMsg);
            entry.set("requesttime", DateUtils.getCurrentTime());
            SaveServiceHelper.save(new DynamicObject[]{entry});
        }
    }
}
