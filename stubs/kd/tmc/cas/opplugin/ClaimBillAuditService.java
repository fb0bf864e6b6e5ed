// Stand-in for the cash management application's audit of claim bills, which writes the rule name back to the detail.
package kd.tmc.cas.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.enums.ClaimStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * Registered as the "audit" operation of cas_claimbill: audits each claim bill, marks its claim
 * centre bill (billno = claimno) claimed and confirmed (status "3"), and writes the claim's rule
 * name back to the detail the notice came from through the bank-enterprise application's
 * ClaimWriteBackTransEcService, in an eventual-consistency transaction.
 */
public class ClaimBillAuditService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] claimBills) {
        List<Map<String, Object>> writeBacks = new ArrayList<>();
        for (DynamicObject claimBill : claimBills) {
            claimBill.set("billstatus", "C");
            SaveServiceHelper.save(new DynamicObject[]{claimBill});
            DynamicObject notice = BusinessDataServiceHelper.loadSingle("cas_claimcenterbill", "id,sourceid,claimstatus",
                    new QFilter[]{new QFilter("billno", "=", claimBill.getString("claimno"))});
            if (notice == null) {
                continue;
            }
            notice.set("claimstatus", ClaimStatusEnum.SURE.getValue());
            SaveServiceHelper.save(new DynamicObject[]{notice});
            Map<String, Object> writeBack = new HashMap<>();
            writeBack.put("transDetailId", notice.getLong("sourceid"));
            writeBack.put("ruleName", claimBill.getString("rulename"));
            writeBacks.add(writeBack);
        }
        CommonParam param = new CommonParam();
        param.put("paramList", writeBacks);
        ECSession session = DtxFactory.createEC("cas_claimwriteback");
        session.register("tmc", "bei", "ClaimWriteBackTransEcService", param, "claimwriteback");
        session.commit();
    }
}
