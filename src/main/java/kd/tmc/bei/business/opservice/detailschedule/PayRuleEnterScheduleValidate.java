/*
 * Checks payment-side transaction details before rule-based entry. It reloads the selected records
 * from bei_transdetail_cas in one query and attaches an error to any record that breaks a rule.
 * The rules reject a record with a claim notice number, a receredtype other than "0", a null or
 * zero debit amount, or a kdretflag set. Each check runs on its own, so a single record can
 * collect several messages.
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
 * 付款按规则入账  操作校验类
 * 
 */
public class PayRuleEnterScheduleValidate extends AbstractTmcBizOppValidator {


    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        List<Object> collect = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getPkValue()).collect(Collectors.toList());
        // One query loads all records by primary key; the field list must include every field the
        // checks below read.
        DynamicObject[] ids = BusinessDataServiceHelper.load("bei_transdetail_cas", "id,claimnoticebillno,billno,company,receredtype,debitamount,creditamount,kdretflag", new QFilter[]{new QFilter("id","in",collect)});
        for (ExtendedDataEntity data : dataEntities){
            // Keys are cast to Long so the match compares numeric values; for example, a selected
            // 1001L against a loaded 1001L gives 0 and the checks run for that pair.
            Long detailId = (Long)data.getDataEntity().getPkValue();
            for(DynamicObject id : ids){
                if(detailId.compareTo((Long)id.getPkValue()) == 0){
                    if (EmptyUtil.isNoEmpty(id.getString("claimnoticebillno"))) {
                        this.addMessage(data, ResManager.loadKDString("收款认领通知不为空。", "TransDetailErrorDeleteValidator_4", "tmc-bei-business", new Object[0]), ErrorLevel.Error);
                    }

                    if(!"0".equals(id.getString("receredtype"))){
                        this.addMessage(data, ResManager.loadKDString("只有“待入账”状态的数据才能进行按规则入账。", "PayRuleEnterScheduleValidate_0", "tmc-bei-business", new Object[0]), ErrorLevel.Error);
                    }

                    // A null amount and a zero amount are both rejected; compareTo ignores scale,
                    // so 0.00 counts as zero as well.
                    if (id.getBigDecimal("debitamount") == null || BigDecimal.ZERO.compareTo(id.getBigDecimal("debitamount")) == 0) {
                        this.addMessage(data, ResManager.loadKDString("只有付款金额不等于0的数据，才能进行付款按规则入账。", "PayRuleEnterScheduleValidate_1", "tmc-bei-business", new Object[0]), ErrorLevel.Error);
                    }
                    // KD标识的付款交易明细不能进行生单等操作
                    if (EmptyUtil.isNoEmpty(id.getString("kdretflag"))) {
                        // billno fills %1$s in the message so the user can see which detail was
                        // blocked.
                        this.addErrorMessage(data,
                                ResManager.loadKDString("交易明细（编号：%1$s）操作失败。该交易明细有“KD标识”信息，为银企付款的交易明细，应由系统进行自动匹配，不允许进行按规则生单、手工生单、直接标记已确认、标记为无需确认、通知认领等操作。",
                                        "RecWorkbenchList_46", "tmc-bei-formplugin", new Object[] {id.getString("billno")}));
                    }
                }
            }

        }
    }
}
