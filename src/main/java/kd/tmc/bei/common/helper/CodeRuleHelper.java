package kd.tmc.bei.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 编码规则助手：按单据的编码规则生成单据编号
 */
public class CodeRuleHelper {

    public static String generateNumber(String entityName, DynamicObject dataEntity, String orgId, String ruleId) {
        return kd.tmc.fbp.common.helper.CodeRuleHelper.generateNumber(entityName, dataEntity, orgId, ruleId);
    }
}
