// Stand-in for the platform's transaction scopes: handles over the in-memory store (see TXHandle).
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return TXHandle.open(false, true);
    }

    public static TXHandle required() {
        return TXHandle.open(true, true);
    }

    public static TXHandle notSupported() {
        return TXHandle.open(false, false);
    }
}
