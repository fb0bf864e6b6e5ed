/*
 * Looks up the bank category of a bank account through the financial institution record of its
 * opening bank.
 */
package kd.tmc.bei.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 银行类别助手
 */
public class BankCateHelper {

    /**
     * 银行账户开户行的银行类别，取不到时为 null
     */
    public static Long getBankCateId(DynamicObject bankAcct) {
        if (bankAcct == null || bankAcct.getDynamicObject("bank") == null) {
            return null;
        }
        // Loads the bank by primary key from bd_finorginfo to read bank_cate; a missing account,
        // bank, record or category at any step yields null.
        DynamicObject bank = TmcDataServiceHelper.loadSingle(bankAcct.getDynamicObject("bank").getPkValue(), "bd_finorginfo");
        DynamicObject bankCate = bank == null ? null : bank.getDynamicObject("bank_cate");
        return bankCate == null ? null : bankCate.getLong("id");
    }
}
