// Stand-in for the bank-enterprise application's plug-in that marks bank bills as having a status change under way (updatestatpush).
package kd.tmc.bei.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class BankBillUpdateStatPushService extends AbstractTmcBizOppService {

    /** Sets "isupdatingstatus"; the status change clears it when done. */
    @Override
    public void process(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            bill.set("isupdatingstatus", 1);
        }
        SaveServiceHelper.save(dataEntities);
    }
}
