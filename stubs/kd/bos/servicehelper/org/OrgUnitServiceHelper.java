// Stand-in for the platform's organisation service: the root of the organisation tree, from the "bos_org" records.
package kd.bos.servicehelper.org;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemStore;

public class OrgUnitServiceHelper {

    /** The organisation without a parent; without organisation records, the request's organisation. */
    public static long getRootOrgId() {
        for (DynamicObject org : MemStore.get().records("bos_org")) {
            if (DynamicObject.toLong(org.get("parent")) == 0L) {
                return DynamicObject.toLong(org.getPkValue());
            }
        }
        return RequestContext.get().getOrgId();
    }
}
