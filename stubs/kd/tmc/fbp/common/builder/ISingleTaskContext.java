// Stand-in for the base library's formula task context: the entity a formula reads.
package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

public interface ISingleTaskContext {
    MainEntityType getSrcEntityType();

    void setSrcEntityType(MainEntityType srcEntityType);
}
