// Stand-in for the base library's mutexes: locks held in memory, by entity, lock key and id.
package kd.tmc.fbp.common.helper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MutexServiceHelper {
    private static final Set<String> LOCKS = new HashSet<>();

    public static synchronized boolean request(String id, String entityName, String lockKey) {
        return LOCKS.add(entityName + "|" + lockKey + "|" + id);
    }

    public static boolean requestWithLostTime(String id, String entityName, String lockKey) {
        return request(id, entityName, lockKey);
    }

    public static synchronized void release(String id, String entityName, String lockKey) {
        LOCKS.remove(entityName + "|" + lockKey + "|" + id);
    }

    /** Whether each id got its lock. */
    public static Map<String, Boolean> batchRequest(List<String> ids, String entityName, String lockKey) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : ids) {
            result.put(id, request(id, entityName, lockKey));
        }
        return result;
    }

    public static void batchRelease(List<String> ids, String entityName, String lockKey) {
        for (String id : ids) {
            release(id, entityName, lockKey);
        }
    }
}
