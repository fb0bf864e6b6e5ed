// Stand-in for the platform's metadata lookup: the number of a form (a print template) by its id, from the store.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemStore;

public class MetadataDao {
    public static String getNumberById(String id) {
        DynamicObject form = MemStore.get().findById(Long.parseLong(id));
        return form == null ? null : form.getString("number");
    }
}
