// Stand-in for the base library's cache helper: the shared sessionless cache.
package kd.tmc.fbp.common.helper;

import kd.bos.cache.DistributeSessionlessCache;

public class TmcCacheHelper {
    public static DistributeSessionlessCache getSessionlessCacheInstance() {
        return new DistributeSessionlessCache("tmc");
    }
}
