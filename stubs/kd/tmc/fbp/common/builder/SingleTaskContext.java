// Stand-in for the base library's formula task context.
package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

public class SingleTaskContext implements ISingleTaskContext {
    /** The stand-in's formulas read the values of the row itself; the type is not kept. */
    @Override
    public void setSrcEntityType(MainEntityType srcEntityType) {
    }
}
