// Stand-in for the platform's database access: global ids from the in-memory store's sequence.
package kd.bos.db;

public class DB {
    public static long genGlobalLongId() {
        return MemStore.get().nextId();
    }
}
