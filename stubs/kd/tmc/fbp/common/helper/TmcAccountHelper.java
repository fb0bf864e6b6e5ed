// Stand-in for the base library's bank account helper: the org that created an account (else its company).
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class TmcAccountHelper {
    public static DynamicObject getCreateOrgDOByBankAcct(DynamicObject bankAcct) {
        if (bankAcct == null) {
            return null;
        }
        DynamicObject org = bankAcct.getDynamicObject("createorg");
        return org != null ? org : bankAcct.getDynamicObject("company");
    }

    public static Long getCreateOrgByBankAcct(DynamicObject bankAcct) {
        DynamicObject org = getCreateOrgDOByBankAcct(bankAcct);
        return org == null ? 0L : org.getLong("id");
    }
}
