/*
 * Base class for payment-status queries. It passes the bank bills and the force flag straight to
 * the update service base class, reuses its response handling, and adds a refund check on bank
 * messages.
 */
package kd.tmc.bei.business.ebservice.service.query;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.bei.business.ebservice.service.update.AbstractUpdateService;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

/**
 * 付款状态查询服务基类：银行按批次返回付款明细状态，写回银行单据后同步业务单据；
 * 应答的处理与状态修改相同，由查询请求取得
 */
public abstract class AbstractQueryService extends AbstractUpdateService {

    public AbstractQueryService(List<DynamicObject> bankPayBillList, boolean isForceQuery) {
        super(bankPayBillList, isForceQuery);
    }

    /**
     * 银行返回信息为“退票”的付款已被退票
     */
    protected boolean detailIsRefund(PayDetail detail) {
        // Compares the localized refund text exactly with the bank message; a null message gives
        // false.
        return ResManager.loadKDString("退票", "BankBillPayQueryStragety_0", "tmc-bei-business", new Object[0]).equals(detail.getBankMsg());
    }
}
