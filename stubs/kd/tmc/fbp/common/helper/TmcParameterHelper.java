// Stand-in for the base library's app parameters: read from the "$params" section of the store,
// {"app": {"name": value}} or {"app": {"name": {"orgId": value, "*": value}}}.
package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.MemStore;

public class TmcParameterHelper {

    public static Object getAppParameter(String appId, Long orgId, String name) {
        Object params = MemStore.get().section("params");
        if (!(params instanceof JSONObject)) {
            return null;
        }
        JSONObject app = ((JSONObject) params).getJSONObject(appId);
        if (app == null) {
            return null;
        }
        Object value = app.get(name);
        if (value instanceof JSONObject) {
            JSONObject byOrg = (JSONObject) value;
            return byOrg.containsKey(String.valueOf(orgId)) ? byOrg.get(String.valueOf(orgId)) : byOrg.get("*");
        }
        return value;
    }

    public static boolean getAppBoolParameter(String appId, Long orgId, String name) {
        Object value = getAppParameter(appId, orgId, name);
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public static int getAppIntParameter(String appId, Long orgId, String name) {
        Object value = getAppParameter(appId, orgId, name);
        return value == null || value.toString().isEmpty() ? 0 : Integer.parseInt(value.toString());
    }

    /** The parameters of an app for each org, keyed by the org id as text. */
    public static Map<String, Map<String, Object>> getBatchParam(String appId, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        Object params = MemStore.get().section("params");
        JSONObject app = params instanceof JSONObject ? ((JSONObject) params).getJSONObject(appId) : null;
        for (Long orgId : orgIds) {
            Map<String, Object> values = new HashMap<>();
            if (app != null) {
                for (String name : app.keySet()) {
                    values.put(name, getAppParameter(appId, orgId, name));
                }
            }
            result.put(String.valueOf(orgId), values);
        }
        return result;
    }
}
