/*
 * Decides whether internal-account transfer bills may have their payment state synchronised, using
 * the same pattern as the bank-agent sync validator but with no sent-back check. Each bill must be
 * audited, and its paystate must not be one of six rejected values. If it clears those checks,
 * PayStateUpdateHelper must not report a pending pay-state change, unless the isvalidate option is
 * exactly "false". Breaking any rule adds an Error message to that bill, and the loop moves on to
 * the next one.
 */
package kd.tmc.bei.business.validate.banktrans;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.common.helper.PayStateUpdateHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * description: 银企内部账户转账：同步状态操作校验器
 * 
 *
 */
public class BankTransSyncStatusValidator extends AbstractTmcBizOppValidator {


    @Override
    public List<String>  getSelector() {
        // Starts from the parent's selector list and adds the three fields this check depends on,
        // unlike the bank-agent version, which builds a new list.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("paystate");
        selector.add("isupdatingstatus");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Only the first rule a bill breaks is reported, because each failing branch ends with
        // continue.
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject info = data.getDataEntity();
            Object billStatus = info.get("billstatus");
            // A missing billstatus also fails, because equals is called on the enum value.
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                this.addMessage(data,
                        ResManager.loadKDString("只有已审核的单据才能同步付款状态。", "BankTransSyncStatusValidator_0", "tmc-bei-business", new Object[0]),
                        ErrorLevel.Error);
                continue;
            }
            String status = info.getString("paystate");
            // Each rejected paystate has its own message key; a value that matches none of the six
            // reaches the final else branch.
            if (BeBillStatusEnum.OP.getValue().equals(status)) {
                this.addMessage(data,
                        ResManager.loadKDString("准备提交状态不允许同步状态。",
                                "BankTransSyncStatusValidator_1", "tmc-bei-business", new Object[0]),
                        ErrorLevel.Error);
                continue;
            }else if (BeBillStatusEnum.TF.getValue().equals(status)) {
                this.addMessage(data,
                        ResManager.loadKDString("交易失败，不允许再次同步状态。",
                                "BankTransSyncStatusValidator_2", "tmc-bei-business", new Object[0]),
                        ErrorLevel.Error);
                continue;
            }else if (BeBillStatusEnum.TS.getValue().equals(status)) {
                this.addMessage(data,
                        ResManager.loadKDString("交易成功，不能再次同步状态。",
                                "BankTransSyncStatusValidator_3", "tmc-bei-business", new Object[0]),
                        ErrorLevel.Error);
                continue;
            }else if (status.equals(BeBillStatusEnum.OF.getValue())) {
                this.addMessage(data,
                        ResManager.loadKDString("银企异常，不允许再次同步状态。",
                                "BankTransSyncStatusValidator_5", "tmc-bei-business", new Object[0]),
                        ErrorLevel.Error);
                continue;
            }else if (status.equals(BeBillStatusEnum.PS.getValue())){
                this.addMessage(data,
                        ResManager.loadKDString("部分成功，不允许再次同步状态。",
                                "BankTransSyncStatusValidator_6", "tmc-bei-business", new Object[0]),
                        ErrorLevel.Error);
                continue;
            }else if (status.equals(BeBillStatusEnum.SF.getValue())){
                this.addMessage(data,
                        ResManager.loadKDString("提交失败，不允许再次同步状态。",
                                "BankTransSyncStatusValidator_8", "tmc-bei-business", new Object[0]),
                        ErrorLevel.Error);
                continue;
            }else{
                OperateOption option = this.getOption();
                // An unset option defaults to "true", which keeps the pending-change check on.
                String validate = option.getVariableValue("isvalidate", "true");
                // 手工同步时不校验 判断是否符合条件
                if(!EmptyUtil.isNotEmpty(validate) || !StringUtils.equals(validate,"false")){
                    // 判断单据当前支付状态是否处于变更中
                    if (PayStateUpdateHelper.isUpdatingStatus(info, info.getDataEntityType().getName())) {
                        this.addMessage(data,
                                ResManager.loadKDString("选择记录包含未审核完成的付款状态变更单。",
                                        "BankTransSyncStatusValidator_4", "tmc-bei-business", new Object[0]),
                                ErrorLevel.Error);
                        continue;
                    }
                }
            }
        }
    }
}
