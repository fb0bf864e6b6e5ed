// Stand-in for the platform's code rule service: numbers new records by the entity's rule held in the store.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {

    /**
     * The next number of the entity's code rule, a "bos_coderule" record {entity, prefix, length, serial}:
     * the prefix and the serial, one up, padded to length; null where the entity has no rule.
     */
    public static synchronized String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule",
                new QFilter[]{new QFilter("entity", "=", entityName)});
        if (rule == null) {
            return null;
        }
        long serial = rule.getLong("serial") + 1;
        rule.set("serial", serial);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        int length = Math.max(rule.getInt("length"), 1);
        return rule.getString("prefix") + String.format("%0" + length + "d", serial);
    }
}
