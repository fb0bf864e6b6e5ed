// Stand-in for the platform's base data service: base data records of the store (no org sharing control).
package kd.bos.servicehelper.basedata;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    public static DynamicObjectCollection queryBaseData(String entityName, Long orgId, QFilter filter, String selectFields) {
        return QueryServiceHelper.query(entityName, selectFields, filter == null ? null : new QFilter[]{filter});
    }

    /** The rows by id. */
    public static Map<Object, DynamicObject> queryBaseDataFromCache(String entityName, Long orgId, QFilter filter,
                                                                    String selectFields) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject row : queryBaseData(entityName, orgId, filter, selectFields)) {
            result.put(row.get("id"), row);
        }
        return result;
    }
}
