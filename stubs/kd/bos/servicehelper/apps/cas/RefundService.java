// Stand-in for the cash management application's refund service, answering from the store.
package kd.bos.servicehelper.apps.cas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RefundService {
    /** Whether a payment bill held names the detail's refund source as its bank check flag. */
    public static Object checkHaveRefundBills(Object[] params) {
        DynamicObject detail = (DynamicObject) params[0];
        String source = detail.getString("refundsource");
        return QueryServiceHelper.exists("cas_paybill", new QFilter[]{new QFilter("bankcheckflag", "=", source)});
    }
}
