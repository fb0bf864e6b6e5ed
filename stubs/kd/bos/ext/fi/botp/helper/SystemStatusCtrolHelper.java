// Stand-in for the cash application's system status helper: the org's cash management init, once it is finished.
package kd.bos.ext.fi.botp.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemStatusCtrolHelper {

    /** The org's "cas_cashmgtinit" record whose init is finished (isfinishinit), or null. */
    public static DynamicObject getSystemStatusCtrol(Long orgId) {
        return BusinessDataServiceHelper.loadSingle("cas_cashmgtinit", new QFilter[]{
                new QFilter("org", "=", orgId), new QFilter("isfinishinit", "=", true)});
    }
}
