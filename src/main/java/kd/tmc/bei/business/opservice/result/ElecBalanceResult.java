/*
 * Bank result extended with an int count of the statements handled, which defaults to zero.
 */
package kd.tmc.bei.business.opservice.result;

import kd.tmc.fbp.service.ebservice.data.EBResult;

/**
 * 余额对账单处理结果：新增或处理的对账单数
 */
public class ElecBalanceResult extends EBResult {
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
