package kd.tmc.bei.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * 单据转换：将交易明细按转换规则下推生成目标单据（未保存）
 */
public class BeiBotpHelper {

    /**
     * @param srcBills 源单
     * @param targetEntity 目标单实体
     * @param ruleId 转换规则id，为空时取源单到目标单的规则
     * @return 目标单，sourcebillid 等字段按转换规则携带
     */
    public static DynamicObject[] push(DynamicObject[] srcBills, String targetEntity, String ruleId) {
        if (srcBills == null || srcBills.length == 0) {
            // Empty or null input returns an empty array without calling the conversion service.
            return new DynamicObject[0];
        }
        // The source entity is taken from the first bill, so all bills must be of one entity.
        return ConvertServiceHelper.push(srcBills[0].getDataEntityType().getName(), srcBills, targetEntity, ruleId);
    }
}
