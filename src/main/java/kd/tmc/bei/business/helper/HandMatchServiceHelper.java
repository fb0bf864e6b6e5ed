/*
 * Records links between electronic receipts and bank transaction details by appending entry rows.
 * One method adds a detail id and check flag to a receipt's "matchdetailentry", and the other adds
 * a receipt id and number to a detail's "matchreceiptentry".
 */
package kd.tmc.bei.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class HandMatchServiceHelper {

    /**
     * 给电子回单对象的匹配明细单据实体赋值
     */
    public static void setMatchDetailEntry(DynamicObject elecreceipt, Long transdetailid, String bankcheckflag){
        DynamicObjectCollection matchdetailentry = elecreceipt.getDynamicObjectCollection("matchdetailentry");
        // addNew appends a fresh row on every call, so calling twice with the same id adds two
        // rows rather than updating one.
        DynamicObject entry = matchdetailentry.addNew();
        entry.set("e_transdetailid", transdetailid);
        entry.set("e_bankcheckflag", bankcheckflag);
    }

    /**
     * 给银行交易明细对象匹配变更电子回单实体赋值
     */
    public static void setMatchReceiptEntry(DynamicObject transDetail, Long receiptId, String receiptNo){
        DynamicObjectCollection matchdetailentry = transDetail.getDynamicObjectCollection("matchreceiptentry");
        DynamicObject entry = matchdetailentry.addNew();
        entry.set("e_receiptid", receiptId);
        entry.set("e_receiptno", receiptNo);
    }
}
