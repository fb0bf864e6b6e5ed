// Stand-in for the base library's formula task context: the entity type a formula reads.
package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

public interface ISingleTaskContext {
    void setSrcEntityType(MainEntityType srcEntityType);
}
