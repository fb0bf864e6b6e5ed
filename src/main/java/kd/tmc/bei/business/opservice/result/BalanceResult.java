/*
 * Balance query result. It adds the bill id, which ErrorInfoHelper uses as the error's primary
 * key, and a map of balance values to the inherited status and message.
 */
package kd.tmc.bei.business.opservice.result;

import java.util.HashMap;
import java.util.Map;

import kd.tmc.fbp.service.ebservice.data.EBResult;

/**
 * 余额查询结果：按银行账号的余额记录或银行返回的错误
 */
public class BalanceResult extends EBResult {
    private Long billId;
    /**
     * Starts as an empty map. setBalanceMap replaces it, and a null argument makes getBalanceMap
     * return null.
     */
    private Map<String, Object> balanceMap = new HashMap<>();

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Map<String, Object> getBalanceMap() {
        return balanceMap;
    }

    public void setBalanceMap(Map<String, Object> balanceMap) {
        this.balanceMap = balanceMap;
    }
}
