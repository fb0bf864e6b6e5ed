// Stand-in for the platform's base data service: base data records of the store (no org sharing control).
package kd.bos.servicehelper.basedata;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** The base data an org may use: that of the org itself (its company or creating org). */
    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeSelf) {
        // Ignores entityName and includeSelf, unlike the platform, which also applies the entity's
        // sharing control.
        return new QFilter("company", "in", orgIds).or(new QFilter("createorg", "in", orgIds));
    }

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return getBaseDataFilter(entityName, Collections.singletonList(orgId), true);
    }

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
