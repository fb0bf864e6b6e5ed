// Stand-in for the base library's mutexes: locks held in memory by data id, entity and operation.
package kd.tmc.fbp.common.helper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MutexServiceHelper {
    private static final Set<String> LOCKS = new HashSet<>();

    private static String key(Object id, String entity, String operation) {
        return entity + "|" + operation + "|" + id;
    }

    public static synchronized boolean request(Object id, String entity, String operation) {
        return LOCKS.add(key(id, entity, operation));
    }

    public static synchronized boolean release(Object id, String entity, String operation) {
        return LOCKS.remove(key(id, entity, operation));
    }

    public static synchronized Map<String, Boolean> batchRequest(List<String> ids, String entity, String operation) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : ids) {
            result.put(id, request(id, entity, operation));
        }
        return result;
    }

    public static synchronized Map<String, Boolean> batchRelease(List<String> ids, String entity, String operation) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : ids) {
            result.put(id, release(id, entity, operation));
        }
        return result;
    }
}
