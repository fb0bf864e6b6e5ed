// Stand-in for the platform's transaction handle: the store's records that a transaction writes are kept as they
// were before, and put back when a handle marked for rollback closes its transaction.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemStore;

public class TXHandle implements AutoCloseable {
    /**
     * Transactions are tracked per thread, but the store is shared by every thread and written in
     * place. Another thread therefore sees writes that are not yet committed, and then sees them
     * vanish if they are rolled back. A database at its usual read-committed isolation never shows
     * such writes to another connection.
     */
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    /** The handle that began the transaction this one takes part in: itself where it began one, null outside any. */
    private final TXHandle owner;
    /** The handle under which this one joined the open transaction, else null. */
    private final TXHandle parent;
    /** Record id to {entity, id, the held record or null, a copy of it}, as they were before written under this handle. */
    private final Map<Long, Object[]> before = new LinkedHashMap<>();
    private boolean rollback;

    private TXHandle(TXHandle parent, boolean inTx) {
        this.parent = parent;
        this.owner = !inTx ? null : parent == null ? this : parent.owner;
    }

    /** Joins the open transaction (join, where one is open), else begins a new one (inTx), or runs outside any. */
    static TXHandle open(boolean join, boolean inTx) {
        TXHandle handle = new TXHandle(join ? current() : null, inTx);
        OPEN.get().push(handle);
        return handle;
    }

    /** The handle under which the store is written now, or null outside any transaction. */
    public static TXHandle current() {
        TXHandle top = OPEN.get().peek();
        return top == null || top.owner == null ? null : top;
    }

    /** Keeps a record as it stands now, the first time it is written under this handle. */
    public void keep(String entity, long id, DynamicObject held) {
        if (!before.containsKey(id)) {
            before.put(id, new Object[]{entity, id, held, held == null ? null : held.copy()});
        }
    }

    public void markRollback() {
        rollback = true;
        if (owner != null) {
            owner.rollback = true;
        }
    }

    public boolean isRollback() {
        return rollback;
    }

    /** Puts back what was written under this handle, and no more (the part of a joined transaction since it joined). */
    public void undo() {
        MemStore.get().restore(before.values());
        before.clear();
    }

    @Override
    public void close() {
        OPEN.get().remove(this);
        if (parent != null) {
            // what was written under a joined handle is the transaction's: the handle it joined under keeps it
            before.forEach(parent.before::putIfAbsent);
        } else if (owner == this && rollback) {
            undo();
        }
    }
}
