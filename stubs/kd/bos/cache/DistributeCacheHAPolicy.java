// Stand-in for the platform's distributed cache policy: the in-memory cache has one copy, so the flags are kept only.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    private final boolean readFromMaster;
    private final boolean writeToSlave;

    public DistributeCacheHAPolicy(boolean readFromMaster, boolean writeToSlave) {
        this.readFromMaster = readFromMaster;
        this.writeToSlave = writeToSlave;
    }
}
