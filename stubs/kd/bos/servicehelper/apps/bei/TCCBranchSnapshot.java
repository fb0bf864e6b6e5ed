// Stand-in helper of the bei TCC branch services: keeps the records a branch changes as they were, to put them back on cancel.
package kd.bos.servicehelper.apps.bei;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemStore;

class TCCBranchSnapshot {
    /** Record id to {entity, id, the held record or null, a copy of it}, as the store puts records back. */
    private final Map<Long, Object[]> before = new LinkedHashMap<>();

    /** Remembers the stored record as it is now, once. */
    void keep(String entity, Object id) {
        before.computeIfAbsent(DynamicObject.toLong(id), key -> {
            DynamicObject held = MemStore.get().find(entity, id);
            return new Object[]{MemStore.get().base(entity), key, held, held == null ? null : held.copy()};
        });
    }

    /** Puts every remembered record back as it was. */
    void restore() {
        MemStore.get().restore(before.values());
        before.clear();
    }
}
