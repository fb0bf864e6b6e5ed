// Stand-in for the platform's transaction scopes: the in-memory store has no transactions, so a scope is plain.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle required() {
        return new TXHandle();
    }
}
