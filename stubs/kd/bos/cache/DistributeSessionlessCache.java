// Stand-in for the platform's distributed cache: values by key, kept with the in-memory store so each run starts empty.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.MemStore;

public class DistributeSessionlessCache {
    private final String region;

    public DistributeSessionlessCache(String region) {
        this.region = region;
    }

    @SuppressWarnings("unchecked")
    private synchronized Map<String, Object[]> values() {
        String name = "cache:" + region;
        Object held = MemStore.get().section(name);
        if (!(held instanceof Map)) {
            held = new HashMap<String, Object[]>();
            MemStore.get().putSection(name, held);
        }
        return (Map<String, Object[]>) held;
    }

    public String get(String key) {
        Object[] entry = values().get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] > 0 && System.currentTimeMillis() > (Long) entry[1]) {
            values().remove(key);
            return null;
        }
        return (String) entry[0];
    }

    public void put(String key, String value) {
        values().put(key, new Object[]{value, 0L});
    }

    public void put(String key, String value, int timeoutSeconds) {
        values().put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }
}
