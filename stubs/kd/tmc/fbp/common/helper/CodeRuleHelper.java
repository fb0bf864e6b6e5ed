// Stand-in for the base library's code rules: a new record's number by the entity's code rule.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class CodeRuleHelper {
    /** The number by the entity's code rule, else defaultNumber. */
    public static String generateNumber(String entityName, DynamicObject dataEntity, String orgId, String defaultNumber) {
        String number = CodeRuleServiceHelper.getNumber(entityName, dataEntity, orgId);
        return number == null || number.isEmpty() ? defaultNumber : number;
    }
}
