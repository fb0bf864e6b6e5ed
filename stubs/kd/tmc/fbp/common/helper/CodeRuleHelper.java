// Stand-in for the base library's code rules: a bill number from the entity's name and the store's sequence.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemStore;

public class CodeRuleHelper {
    public static String generateNumber(String entityName, DynamicObject dataEntity, String orgId, String ruleId) {
        String name = entityName.substring(entityName.indexOf('_') + 1).replace("_", "").toUpperCase();
        return name + "-" + MemStore.get().nextId();
    }
}
