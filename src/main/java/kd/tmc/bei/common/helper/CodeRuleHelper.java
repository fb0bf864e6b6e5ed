package kd.tmc.bei.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 编码规则：按实体的编码规则为新单据生成编号
 */
public class CodeRuleHelper {

    /**
     * @param entityName 实体
     * @param dataEntity 新单据
     * @param orgId 组织id，可为空
     * @param defaultNumber 无编码规则时使用的编号，可为空
     * @return 单据编号
     */
    public static String generateNumber(String entityName, DynamicObject dataEntity, String orgId, String defaultNumber) {
        // Passes all arguments unchanged to the shared fbp helper.
        return kd.tmc.fbp.common.helper.CodeRuleHelper.generateNumber(entityName, dataEntity, orgId, defaultNumber);
    }
}
