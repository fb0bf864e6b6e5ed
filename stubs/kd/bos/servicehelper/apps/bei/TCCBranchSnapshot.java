// Stand-in helper of the bei TCC branch services: keeps the records a branch changes as they were, to put them back on cancel.
package kd.bos.servicehelper.apps.bei;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemStore;

class TCCBranchSnapshot {
    private final List<Object[]> before = new ArrayList<>();

    /** Remembers the stored record as it is now, once. */
    void keep(String entity, Object id) {
        for (Object[] kept : before) {
            if (kept[0].equals(MemStore.get().base(entity)) && DynamicObject.toLong(kept[1]) == DynamicObject.toLong(id)) {
                return;
            }
        }
        DynamicObject held = MemStore.get().find(entity, id);
        before.add(new Object[]{MemStore.get().base(entity), id, held == null ? null : held.copy()});
    }

    /** Puts every remembered record back as it was. */
    void restore() {
        for (Object[] kept : before) {
            MemStore.get().delete((String) kept[0], kept[1]);
            if (kept[2] != null) {
                MemStore.get().save((DynamicObject) kept[2]);
            }
        }
        before.clear();
    }
}
