// Stand-in for the platform's delete helper: removes records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.MemQuery;
import kd.bos.db.MemStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : MemQuery.load(entityName, filters)) {
            if (MemStore.get().delete(entityName, obj.getPkValue())) {
                count++;
            }
        }
        return count;
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        for (Object pk : pks) {
            MemStore.get().delete(type.getName(), pk);
        }
    }
}
