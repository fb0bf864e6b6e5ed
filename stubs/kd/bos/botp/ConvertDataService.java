// Stand-in for the platform's conversion data reader: table definitions, one id per entity table, kept by the store.
package kd.bos.botp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.MemStore;
import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertDataService {

    /** The definition of an entity's table (the main table where both names are the entity's). */
    @SuppressWarnings("unchecked")
    public TableDefine loadTableDefine(String entityNumber, String tableNumber) {
        MemStore store = MemStore.get();
        synchronized (store) {
            Map<String, Long> ids = (Map<String, Long>) store.section("tabledefines");
            if (ids == null) {
                ids = new HashMap<>();
                store.putSection("tabledefines", ids);
            }
            Long id = ids.computeIfAbsent(entityNumber + "." + tableNumber, k -> store.nextId());
            return new TableDefine(id, entityNumber, tableNumber);
        }
    }
}
