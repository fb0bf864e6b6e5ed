// Stand-in for the platform's permission service: the users of a role, from the store's perm_userrole records {user, role}.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    public static List<Long> getUsersByRoleID(String roleId) {
        List<Long> users = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "user", new QFilter[]{new QFilter("role", "=", roleId)})) {
            if (!users.contains(row.getLong("user"))) {
                users.add(row.getLong("user"));
            }
        }
        return users;
    }
}
