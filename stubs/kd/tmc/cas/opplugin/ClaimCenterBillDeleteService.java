// Stand-in for the cash management application's delete of claim centre bills, which frees their details.
package kd.tmc.cas.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * Registered as the "delete" operation of cas_claimcenterbill: deletes each bill and clears the
 * claim notice number of the transaction detail it came from (sourceid), so the detail is no longer
 * noticed.
 */
public class ClaimCenterBillDeleteService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            MemStore.get().delete("cas_claimcenterbill", bill.getPkValue());
            DynamicObject held = MemStore.get().findById(bill.getLong("sourceid"));
            DynamicObject detail = held == null ? null : BusinessDataServiceHelper.loadSingle(held.getPkValue(), held.getDataEntityType().getName());
            if (detail != null && bill.getString("billno").equals(detail.getString("claimnoticebillno"))) {
                detail.set("claimnoticebillno", "");
                SaveServiceHelper.save(new DynamicObject[]{detail});
            }
            operationResult.getSuccessPkIds().add(bill.getPkValue());
        }
    }
}
