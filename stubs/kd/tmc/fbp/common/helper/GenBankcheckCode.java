// Stand-in for the base library's bank check flag: a new unique code for a detail.
package kd.tmc.fbp.common.helper;

import kd.bos.db.MemStore;

public class GenBankcheckCode {
    public static String genCode() {
        return "BCF" + MemStore.get().nextId();
    }
}
