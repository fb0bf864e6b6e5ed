/*
 * Rejects each transaction detail whose receredtype is not the ReceredTypeEnum.UNRECERED value
 * before a pre-match operation. Every rejected detail gets its own error, and the other details
 * are unaffected.
 */
package kd.tmc.bei.business.validate.detail;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.common.enums.ReceredTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
* @Description 资金 - 交易明细 - 操作校验器
 */
public class RecPayRuleMatchValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // receredtype is added so that validate can read it on each loaded detail.
        List<String> selector = super.getSelector();
        selector.add("receredtype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendDetailDatas) throws KDBizException {
        for (ExtendedDataEntity extendDetailData : extendDetailDatas) {
            DynamicObject dataEntity = extendDetailData.getDataEntity();
            // The enum value is on the left of equals, so a null receredtype does not match and is
            // rejected.
            if(!ReceredTypeEnum.UNRECERED.getValue().equals(dataEntity.getString("receredtype"))){
                this.addErrorMessage(extendDetailData, ResManager.loadKDString("只有“待确认”状态的交易明细才能进行预匹配操作。", "RecPayRuleMatchValidator_0", "tmc-bei-business"));
            }
        }
    }

}
