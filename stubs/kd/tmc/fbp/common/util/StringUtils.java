// Stand-in for the base library's text utilities.
package kd.tmc.fbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class StringUtils {

    /** The primary keys of the records, in order. */
    public static Object[] getPks(DynamicObject[] dataEntities) {
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            pks[i] = dataEntities[i].getPkValue();
        }
        return pks;
    }
}
