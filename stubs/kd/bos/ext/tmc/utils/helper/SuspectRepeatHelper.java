// Stand-in for the platform's duplicate-payment control helper: the control messages of the bills the check found, from the store.
package kd.bos.ext.tmc.utils.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.MemStore;

public class SuspectRepeatHelper {

    /**
     * For each of the bills with "fcs_suspectrepeat" records, its id mapped to a message naming the
     * records its payment repeats; and "operateKey" mapped to the operations under control: the
     * "operatekeys" (comma list) of the "fcs_repeatcontrol" records of those bills' entities.
     */
    public static Map<Object, Object> getControlMessageInfo(Set<Long> billIds) {
        MemStore store = MemStore.get();
        Map<Object, Object> info = new HashMap<>();
        Map<Long, List<String>> repeats = new HashMap<>();
        List<String> entities = new ArrayList<>();
        for (DynamicObject suspect : store.records("fcs_suspectrepeat")) {
            long billId = suspect.getLong("srcbillid");
            if (billIds.contains(billId)) {
                DynamicObject target = store.find(suspect.getString("tarentity"), suspect.getLong("tarbillid"));
                repeats.computeIfAbsent(billId, k -> new ArrayList<>())
                        .add(target == null ? String.valueOf(suspect.getLong("tarbillid")) : target.getString("billno"));
                entities.add(suspect.getString("srcentity"));
            }
        }
        if (repeats.isEmpty()) {
            return info;
        }
        for (Map.Entry<Long, List<String>> e : repeats.entrySet()) {
            info.put(e.getKey(), String.format(ResManager.loadKDString("疑似重复付款：与%s金额、付款账户、收款账号相同。",
                    "SuspectRepeatHelper_0", "tmc-fcs"), String.join(",", e.getValue())));
        }
        List<String> operateKeys = new ArrayList<>();
        for (DynamicObject control : store.records("fcs_repeatcontrol")) {
            if (entities.contains(control.getString("entity"))) {
                operateKeys.addAll(Arrays.asList(control.getString("operatekeys").split("\\s*,\\s*")));
            }
        }
        if (!operateKeys.isEmpty()) {
            info.put("operateKey", operateKeys);
        }
        return info;
    }
}
