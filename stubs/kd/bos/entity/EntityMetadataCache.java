// Stand-in for the platform's metadata cache: one MainEntityType per entity name, kept by the store.
package kd.bos.entity;

import kd.bos.db.MemStore;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return MemStore.get().type(entityName);
    }
}
