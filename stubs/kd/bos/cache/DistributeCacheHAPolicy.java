// Stand-in for the platform's distributed cache policy: the in-memory cache has one copy, so the flags are not used.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean readFromMaster, boolean writeToSlave) {
    }
}
