/*
 * Carries the single balance statement bill that a bank submission works on. The query and update
 * parameters both extend this holder.
 */
package kd.tmc.bei.business.opservice.param;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 余额对账单提交银行参数：要提交的余额对账单
 */
public class BalanceReconciliationParam {
    private DynamicObject elecBalanceBill;

    public DynamicObject getElecBalanceBill() {
        return elecBalanceBill;
    }

    public void setElecBalanceBill(DynamicObject elecBalanceBill) {
        this.elecBalanceBill = elecBalanceBill;
    }
}
