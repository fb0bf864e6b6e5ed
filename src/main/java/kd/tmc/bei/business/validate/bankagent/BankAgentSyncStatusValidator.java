/*
 * Decides whether bank-agent bills may have their payment state synchronised, checking each bill
 * in turn and stopping at the first rule it breaks. A bill must be audited and must not have been
 * sent back. Its paystate must not be one of six rejected values: ready to submit, bank exception,
 * failed, succeeded, partly succeeded or submit failed. A bill that clears those checks is then
 * tested with PayStateUpdateHelper for a pending pay-state change, unless the isvalidate option is
 * exactly "false". Each failure is recorded as an Error message on that bill rather than thrown.
 */
package kd.tmc.bei.business.validate.bankagent;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.common.helper.PayStateUpdateHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * description: 银企代理：同步状态操作校验器
 * 
 *
 */
public class BankAgentSyncStatusValidator extends AbstractTmcBizOppValidator {

    private static final Log logger = LogFactory.getLog(BankAgentSyncStatusValidator.class);

    /**
     * Builds its own list rather than extending the parent's; validate reads billstatus, isbitback
     * and paystate, and submittime, company and isupdatingstatus are loaded alongside them.
     */
    @Override
    public List<String>  getSelector() {
        List<String> lst = new ArrayList<>();
        lst.add("billstatus");
        lst.add("submittime");
        lst.add("isbitback");
        lst.add("company");
        lst.add("isupdatingstatus");
        lst.add("paystate");
        return lst;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Each bill gets at most one message, because every failing branch ends with continue, so
        // only the first rule a bill breaks is reported.
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject info = data.getDataEntity();
            Object billStatus = info.get("billstatus");
            // equals is called on the enum value, so a null billstatus also counts as not audited.
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                this.addMessage(data,
                        ResManager.loadKDString("只有已审核的单据才能同步付款状态。", "BankAgentSyncStatusValidator_0", "tmc-bei-business", new Object[0]),
                        ErrorLevel.Error);
                continue;
            }
            if (info.getBoolean("isbitback")) {
                this.addMessage(data,
                        ResManager.loadKDString("已经打回的单据不能同步状态。", "BankAgentSyncStatusValidator_1", "tmc-bei-business", new Object[0]),
                        ErrorLevel.Error);
                continue;
            }
            // paystate is compared in order against six BeBillStatusEnum values, each with its own
            // message key; a value that matches none of them reaches the final else branch.
            String status = info.getString("paystate");
            if (BeBillStatusEnum.OP.getValue().equals(status)) {
                this.addMessage(data,
                        ResManager.loadKDString("准备提交状态不允许同步状态。",
                                "BankAgentSyncStatusValidator_2", "tmc-bei-business", new Object[0]),
                        ErrorLevel.Error);
                continue;
            }else if (status.equals(BeBillStatusEnum.OF.getValue())) {
                this.addMessage(data,
                        ResManager.loadKDString("银企异常，不允许再次同步状态。",
                                "BankAgentSyncStatusValidator_9", "tmc-bei-business", new Object[0]),
                        ErrorLevel.Error);
                continue;
            }else if (BeBillStatusEnum.TF.getValue().equals(status)) {
                this.addMessage(data,
                        ResManager.loadKDString("交易失败，不允许再次同步状态。",
                                "BankAgentSyncStatusValidator_3", "tmc-bei-business", new Object[0]),
                        ErrorLevel.Error);
                continue;
            }else if (BeBillStatusEnum.TS.getValue().equals(status)) {
                this.addMessage(data,
                        ResManager.loadKDString("交易成功，不允许再次同步状态。",
                                "BankAgentSyncStatusValidator_4", "tmc-bei-business", new Object[0]),
                        ErrorLevel.Error);
                continue;
            }else if (status.equals(BeBillStatusEnum.PS.getValue())){
                this.addMessage(data,
                        ResManager.loadKDString("部分成功，不允许再次同步状态。",
                                "BankAgentSyncStatusValidator_6", "tmc-bei-business", new Object[0]),
                        ErrorLevel.Error);
                continue;
            }else if (status.equals(BeBillStatusEnum.SF.getValue())){
                this.addMessage(data,
                        ResManager.loadKDString("提交失败，不允许再次同步状态。",
                                "BankAgentSyncStatusValidator_8", "tmc-bei-business", new Object[0]),
                        ErrorLevel.Error);
                continue;
            }else{
                OperateOption option = this.getOption();
                // Defaults to "true" when the option is unset, so the pending-change check runs
                // unless a caller passes isvalidate as "false".
                String validate = option.getVariableValue("isvalidate", "true");
                // 手工同步时不校验 判断是否符合条件
                if(!EmptyUtil.isNotEmpty(validate) || !StringUtils.equals(validate,"false")){
                    // 判断单据当前支付状态是否处于变更中
                    if (PayStateUpdateHelper.isUpdatingStatus(info, info.getDataEntityType().getName())) {
                        this.addMessage(data,
                                ResManager.loadKDString("选择记录包含未审核完成的付款状态变更单。",
                                        "BankAgentSyncStatusValidator_5", "tmc-bei-business", new Object[0]),
                                ErrorLevel.Error);
                        continue;
                    }
                }
            }
        }
    }
}
