// Stand-in for the other applications' services: each call is recorded in the store as an "app_call" record.
package kd.bos.servicehelper.apps;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AppCalls {

    /** Records {app, service, method, entity (the first parameter), params (the rest, as JSON)}. */
    public static DynamicObject record(String app, String service, String method, Object[] params) {
        DynamicObject call = BusinessDataServiceHelper.newDynamicObject("app_call");
        call.set("app", app);
        call.set("service", service);
        call.set("method", method);
        call.set("entity", params.length > 0 ? String.valueOf(params[0]) : null);
        Object[] rest = params.length > 1 ? java.util.Arrays.copyOfRange(params, 1, params.length) : new Object[0];
        call.set("params", rest.length == 1 && rest[0] instanceof String ? rest[0] : SerializationUtils.toJsonString(rest));
        SaveServiceHelper.save(new DynamicObject[]{call});
        return call;
    }
}
