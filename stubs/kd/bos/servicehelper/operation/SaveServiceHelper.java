// Stand-in for the platform's save helper: writes copies into the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.MemStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.OperationServiceHelper;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] ids = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            MemStore.get().save(dataEntities[i]);
            ids[i] = dataEntities[i].getPkValue();
        }
        return ids;
    }

    /**
     * The type argument is ignored here and each element is simply cast to DynamicObject, unlike
     * the platform, which saves the objects by the given type.
     */
    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        DynamicObject[] rows = new DynamicObject[dataEntities.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = (DynamicObject) dataEntities[i];
        }
        return save(rows);
    }

    public static Object[] save(List<DynamicObject> dataEntities) {
        return save(dataEntities.toArray(new DynamicObject[0]));
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityName, dataEntities, option);
    }
}
