// Stand-in for the cash management application's refund service, answering from the store.
package kd.bos.servicehelper.apps.cas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RefundService {
    /**
     * Whether the refund detail has its source bill: a paid payment bill (cas_paybill, status D)
     * from the detail's account, of the amount refunded, to the detail's opposite unit.
     */
    public static Object checkHaveRefundBills(Object[] params) {
        DynamicObject detail = (DynamicObject) params[0];
        QFilter filter = new QFilter("billstatus", "=", "D")
                .and(new QFilter("payeracctbank", "=", detail.get("accountbank_id")))
                .and(new QFilter("actpayamt", "=", detail.getBigDecimal("creditamount")))
                .and(new QFilter("payeename", "=", detail.getString("oppunit")));
        return QueryServiceHelper.exists("cas_paybill", new QFilter[]{filter});
    }
}
