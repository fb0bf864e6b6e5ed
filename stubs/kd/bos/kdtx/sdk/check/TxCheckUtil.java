// Stand-in for the platform's distributed transaction check: the ids held by transactions in progress, from the data file's "$txlocks" list.
package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.db.MemStore;

public class TxCheckUtil {

    public static List<String> getLocked(List<String> businessIds) {
        List<String> locked = new ArrayList<>();
        Object held = MemStore.get().section("txlocks");
        if (held instanceof JSONArray) {
            for (String id : businessIds) {
                if (((JSONArray) held).stream().anyMatch(h -> String.valueOf(h).equals(id))) {
                    locked.add(id);
                }
            }
        }
        return locked;
    }
}
