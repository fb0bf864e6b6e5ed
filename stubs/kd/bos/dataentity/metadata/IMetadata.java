// Stand-in for the platform's metadata interface.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
