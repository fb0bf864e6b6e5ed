// Stand-in for the platform's distributed-transaction lock check: the ids that open sessions have locked.
package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TxCheckUtil {
    private static final Set<String> LOCKED = new HashSet<>();

    public static synchronized List<String> getLocked(List<String> ids) {
        List<String> locked = new ArrayList<>();
        for (String id : ids) {
            if (LOCKED.contains(id)) {
                locked.add(id);
            }
        }
        return locked;
    }

    /** Locks the ids for a session. */
    public static synchronized void lock(List<String> ids) {
        LOCKED.addAll(ids);
    }

    /** Releases a session's ids. */
    public static synchronized void unlock(List<String> ids) {
        LOCKED.removeAll(ids);
    }
}
