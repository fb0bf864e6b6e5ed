// Stand-in for the platform's id service: ids from the store's one sequence.
package kd.bos.servicehelper;

import kd.bos.db.MemStore;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return MemStore.get().nextId();
    }

    public static String genStringId() {
        return String.valueOf(MemStore.get().nextId());
    }
}
