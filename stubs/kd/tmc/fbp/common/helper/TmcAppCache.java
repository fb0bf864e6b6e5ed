// Stand-in for the base library's application cache: one in-process cache per (cloud, app, region).
package kd.tmc.fbp.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.cache.IAppCache;

public class TmcAppCache {
    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String cloudId, String appId, String region) {
        // Values stay in this process's map with no expiry, unlike the platform's shared
        // application cache.
        return CACHES.computeIfAbsent(cloudId + "/" + appId + "/" + region, k -> new IAppCache() {
            private final Map<String, Object> values = java.util.Collections.synchronizedMap(new java.util.HashMap<>());

            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        });
    }
}
