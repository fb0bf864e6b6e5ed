// Stand-in for the platform's user service: users from the store's bos_user records {id, enable, entryentity: [{dpt}]}.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {

    /** Each user asked for, true where a bos_user record holds it and is enabled. */
    public static Map<Long, Boolean> isUserEnable(List<Long> userIds) {
        Map<Long, Boolean> result = new HashMap<>();
        for (Long userId : userIds) {
            DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,enable", new QFilter[]{new QFilter("id", "=", userId)});
            result.put(userId, user != null && user.getBoolean("enable"));
        }
        return result;
    }

    /**
     * The users placed in a department of the given orgs (and of their sub-orgs, by bos_org.parent,
     * when includeSub); only enabled ones unless includeDisabled.
     */
    public static Set<Long> getAllUsersOfOrg(int orgType, List<Long> orgIds, boolean includeSub, boolean includeDisabled) {
        Set<Long> orgs = new LinkedHashSet<>(orgIds);
        while (includeSub) {
            int before = orgs.size();
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("parent", "in", orgs)})) {
                orgs.add(org.getLong("id"));
            }
            includeSub = orgs.size() > before;
        }
        Set<Long> users = new LinkedHashSet<>();
        QFilter filter = new QFilter("entryentity.dpt", "in", orgs);
        if (!includeDisabled) {
            filter.and(new QFilter("enable", "=", "1"));
        }
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "id", new QFilter[]{filter})) {
            users.add(row.getLong("id"));
        }
        return users;
    }
}
