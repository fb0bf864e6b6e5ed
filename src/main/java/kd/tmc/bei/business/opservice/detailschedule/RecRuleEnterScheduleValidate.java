/*
 * Checks each selected transaction detail before receipt entry by rule. All selected details are
 * loaded in one query, and each entity is matched to its loaded record by primary key. A matched
 * record gets one error for each rule it breaks: it has a claim-notice bill number, its
 * receredtype is not "0", its credit amount is null or zero, or its kdretflag is set. Errors add
 * up, so one record can get up to four messages.
 */
package kd.tmc.bei.business.opservice.detailschedule;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 收款按规则入账校验
 */
public class RecRuleEnterScheduleValidate extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        List<Object> collect = Arrays.stream(dataEntities).map(extendedDataEntity -> extendedDataEntity.getDataEntity().getPkValue()).collect(Collectors.toList());
        // One batch load using an "in" filter on all the collected primary keys, instead of one
        // query per entity; only the listed fields are read from the records.
        DynamicObject[] ids = BusinessDataServiceHelper.load("bei_transdetail_cas", "id,claimnoticebillno,billno,company,receredtype,debitamount,creditamount,kdretflag", new QFilter[]{new QFilter("id", "in", collect)});
        for (ExtendedDataEntity data : dataEntities) {
            Long detailId = (Long) data.getDataEntity().getPkValue();
            // A linear scan of the loaded records for each entity, so the cost grows with entities
            // times records.
            for (DynamicObject id : ids) {
                // Compares the Long values with compareTo, because == on boxed Long values
                // compares references, and that fails for ids outside the small cached range.
                if(detailId.compareTo((Long) id.getPkValue())==0){
                    if(EmptyUtil.isNoEmpty(id.getString("claimnoticebillno"))){
                        addMessage(data,ResManager.loadKDString("收款认领通知不为空。", "TransDetailErrorDeleteValidator_4", "tmc-bei-business"), ErrorLevel.Error);
                    }
                    // The status value "0" is the only one let through; the message text names it
                    // the "pending entry" state.
                    if (!"0".equals(id.getString("receredtype"))) {
                        addMessage(data,ResManager.loadKDString("只有“待入账”状态的数据才能进行按规则入账。", "PayRuleEnterScheduleValidate_0", "tmc-bei-business"), ErrorLevel.Error);
                    }
                    // Null and zero are both rejected. BigDecimal.compareTo ignores scale, so 0.00
                    // counts as zero here, where equals would not.
                    if (id.getBigDecimal("creditamount") == null || BigDecimal.ZERO.compareTo(id.getBigDecimal("creditamount")) == 0) {
                        addMessage(data,ResManager.loadKDString("只有收款金额不等于0的数据，才能进行收款按规则入账。", "RecRuleEnterScheduleValidate_0", "tmc-bei-business"), ErrorLevel.Error);
                    }
                    if(EmptyUtil.isNoEmpty(id.getString("kdretflag"))){
                        // The bill number fills the %1$s placeholder, so the message names the
                        // detail that failed.
                        addErrorMessage(data,ResManager.loadKDString("交易明细（编号：%1$s）操作失败。该交易明细有“KD标识”信息，为银企付款的交易明细，应由系统进行自动匹配，不允许进行按规则生单、手工生单、直接标记已确认、标记为无需确认、通知认领等操作。", "RecWorkbenchList_46", "tmc-bei-formplugin", id.getString("billno")));
                    }
                }

            }
        }
    }

}
