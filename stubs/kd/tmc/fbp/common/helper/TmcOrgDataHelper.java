// Stand-in for the base library's org permission check: a user holds a permission on an org where
// the store has a perm_userorg record {user, org, entity, permitem}.
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcOrgDataHelper {
    public static boolean hasPermission(String appId, Long userId, Long orgId, String entityName, String permItem) {
        QFilter filter = new QFilter("user", "=", userId).and(new QFilter("org", "=", orgId))
                .and(new QFilter("entity", "=", entityName)).and(new QFilter("permitem", "=", permItem));
        return QueryServiceHelper.exists("perm_userorg", new QFilter[]{filter});
    }
}
