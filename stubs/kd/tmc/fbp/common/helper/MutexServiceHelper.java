// Stand-in for the base library's mutexes: locks held in memory by data id, entity and operation.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;

/**
 * Locks live only in this process's static set, keyed "entity|operation|id", and never lapse, so
 * other servers don't see them and a lock that is never released stays until the process ends; the
 * platform's mutex is shared between servers.
 */
public class MutexServiceHelper {
    private static final Set<String> LOCKS = new HashSet<>();

    private static String key(Object id, String entity, String operation) {
        return entity + "|" + operation + "|" + id;
    }

    public static synchronized boolean request(Object id, String entity, String operation) {
        return LOCKS.add(key(id, entity, operation));
    }

    /** A lock that the platform lets lapse after a while; the start's runs are short, so it is a plain lock. */
    public static boolean requestWithLostTime(Object id, String entity, String operation) {
        return request(id, entity, operation);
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

    /** The ids whose lock was granted; each record refused gets an error. */
    public static List<String> getRequestResultList(DynamicObject[] dataEntities, List<OperateErrorInfo> errors,
                                                    Map<String, Boolean> request) {
        List<String> ids = new ArrayList<>();
        for (DynamicObject d : dataEntities) {
            ids.add(String.valueOf(d.getPkValue()));
        }
        return getRequestResultList(ids, errors, request);
    }

    public static List<String> getRequestResultList(List<String> ids, List<OperateErrorInfo> errors,
                                                    Map<String, Boolean> request) {
        List<String> granted = new ArrayList<>();
        for (String id : ids) {
            if (Boolean.TRUE.equals(request.get(id))) {
                granted.add(id);
            } else {
                OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, id);
                info.setMessage("The record " + id + " is being processed by another operation.");
                errors.add(info);
            }
        }
        return granted;
    }
}
