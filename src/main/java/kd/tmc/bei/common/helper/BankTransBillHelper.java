/*
 * Maps a bank transfer-up or transfer-down bill to the entity of its fund dispatch source bill.
 */
package kd.tmc.bei.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 银行转账单：上划单、下拨单对应的资金调度源单
 */
public class BankTransBillHelper {

    /**
     * @param bankTransBill 银行上划单或下拨单
     * @return 源单实体：上划单为 fca_transupbill，下拨单为 fca_transdownbill
     */
    public static String getTransBillEntity(DynamicObject bankTransBill) {
        String entityName = bankTransBill.getDataEntityType().getName();
        if ("bei_banktransupbill".equals(entityName)) {
            return "fca_transupbill";
        }
        if ("bei_banktransdownbill".equals(entityName)) {
            return "fca_transdownbill";
        }
        // Any other entity type is rejected, with the entity name as the message, so callers may
        // pass only these two kinds.
        throw new IllegalArgumentException(entityName);
    }
}
