/*
 * Checks whether a bill still has a payment-status change in progress: any bei_updatepaystat bill
 * whose source type is the given entity, whose entry references this bill's key, and whose status
 * is anything but audited counts.
 */
package kd.tmc.bei.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 付款状态变更单助手
 */
public class PayStateUpdateHelper {

    /**
     * 单据是否有未审核完成的付款状态变更单
     */
    public static boolean isUpdatingStatus(DynamicObject bill, String entityName) {
        QFilter filter = new QFilter("sourcetype", "=", entityName)
                .and(new QFilter("entrys.e_sourcebillid", "=", bill.getPkValue()))
                .and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
        return QueryServiceHelper.exists("bei_updatepaystat", new QFilter[]{filter});
    }
}
