/*
 * Bank result extended with an int count of the receipts added, which defaults to zero.
 */
package kd.tmc.bei.business.opservice.result;

import kd.tmc.fbp.service.ebservice.data.EBResult;

/**
 * 电子回单下载结果：新增回单数
 */
public class ElecReceiptResult extends EBResult {
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
