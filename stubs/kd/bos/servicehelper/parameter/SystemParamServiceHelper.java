// Stand-in for the platform's system parameter service: an application's parameters per org, from the "$params" section.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.MemStore;
import kd.bos.entity.param.AppParam;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

public class SystemParamServiceHelper {

    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam appParam, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        Object params = MemStore.get().section("params");
        JSONObject app = params instanceof JSONObject ? ((JSONObject) params).getJSONObject(appParam.getAppId()) : null;
        for (Long orgId : orgIds) {
            Map<String, Object> values = new HashMap<>();
            if (app != null) {
                for (String name : app.keySet()) {
                    values.put(name, TmcParameterHelper.getAppParameter(appParam.getAppId(), orgId, name));
                }
            }
            result.put(String.valueOf(orgId), values);
        }
        return result;
    }

    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        return TmcParameterHelper.getAppParameter(appParam.getAppId(), appParam.getOrgId(), key);
    }
}
