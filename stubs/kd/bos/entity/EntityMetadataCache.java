// Stand-in for the platform's metadata cache: one MainEntityType per entity name, kept by the store.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.MemStore;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return MemStore.get().type(entityName);
    }

    /**
     * The metadata of an entity's operation, as the "$operations" section describes it:
     * {"entity.opkey": {"parameter": {...}, ...}}; an operation not described has an empty parameter.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getDataEntityOperate(String entityName, String operateKey) {
        Map<String, Object> meta = new HashMap<>();
        meta.put("parameter", new HashMap<String, Object>());
        Object section = MemStore.get().section("operations");
        if (section instanceof JSONObject && ((JSONObject) section).get(entityName + "." + operateKey) instanceof Map) {
            meta.putAll((Map<String, Object>) ((JSONObject) section).get(entityName + "." + operateKey));
        }
        return meta;
    }
}
