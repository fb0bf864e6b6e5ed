/*
 * Checks a state-change submission before the new statuses are pushed back to its source bills.
 * For each bill it loads the source bills named by the entries' e_sourcebillid. It then records
 * errors for these cases: no changed entry, unchanged entries of a pay bill, changed entries
 * without a reason, and, when an entry changes to TF, a wait time since each source bill's
 * submittime. Every check only sets the shared hasError flag, so all messages are reported, and
 * updatestatpush runs only while the flag stays false.
 */
package kd.tmc.bei.business.validate.banktrans;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

//提交操作
public class UpdateStateBeforeSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("sourcetype");
        selector.add("sourcebillid");
        selector.add("statusnew");
        selector.add("entrys");
        selector.add("paystatus");
        selector.add("reason");
        selector.add("sourceentryid");
        selector.add("e_sourcebillid");
        selector.add("e_sourcebillno");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject info = data.getDataEntity();
            DynamicObjectCollection currEntries = info.getDynamicObjectCollection("entrys");
            // sourcetype is the entity type used to load the source bills, and through the first
            // loaded bill it names the entity of the push operation.
            String sourceType = (String) info.get("sourcetype");
            //源单ID
            Object[] sourceIds = currEntries.stream().map(s -> s.getLong("e_sourcebillid")).toArray();
            //源单对象
            DynamicObject[] targetBills = TmcDataServiceHelper.load(sourceIds, EntityMetadataCache.getDataEntityType(sourceType));

            //更新源单的状态
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ignoreValidation", "true");
            // Source bills are updated only once every check below passes for this bill.
            // targetBills[0] assumes at least one entry.
            boolean hasError = false;

            //已经更新的数据
            List<DynamicObject> updatedRecList = currEntries.stream().filter(o -> !Objects.equals(o.get("statusnew"), o.get("paystatus"))).collect(Collectors.toList());
            //未更新状态的提示
            if (updatedRecList.size() == 0) {//状态全部未更新
                this.addErrorMessage(data, ResManager.loadKDString("未检测到状态变化, 请修改后在提交。", "UpdateStateSubmitValidator_0", "tmc-bei-business"));
                hasError = true;
            }
            //源单为付款单时，逐条提示未更新状态的分录
            if ("bei_bankpaybill".equals(sourceType)){
                // Pay bills are stricter: each unchanged entry is reported by its source bill
                // number, so a pay bill whose three entries include one unchanged fails even
                // though two changed.
                List<DynamicObject> noUpdatedRecList = currEntries.stream().filter(o -> Objects.equals(o.get("statusnew"), o.get("paystatus"))).collect(Collectors.toList());
                for (DynamicObject noUpdatedRec : noUpdatedRecList) {
                    this.addErrorMessage(data, ResManager.loadKDString("%s：未检测到状态变化, 请修改后在提交。", "UpdateStateSubmitValidator_2", "tmc-bei-business", noUpdatedRec.getString("e_sourcebillno")));
                    hasError = true;
                }
            }
            // Only a change to TF brings in the company's wait-time parameters; without one the
            // bill goes straight to the push.
            boolean has2TFRec = updatedRecList.stream().anyMatch(o -> Objects.equals(o.get("statusnew"), BeBillStatusEnum.TF.getValue()));
            // A reason is required only on entries whose status changed.
            List<DynamicObject> reasonEmptyList = updatedRecList.stream().filter(o -> EmptyUtil.isEmpty(o.getString("reason"))).collect(Collectors.toList());
            for (DynamicObject reasonEmpty : reasonEmptyList) {
                this.addErrorMessage(data, ResManager.loadKDString("%s：请填写“原因”字段。", "UpdateStateSubmitValidator_1", "tmc-bei-business", reasonEmpty.getString("e_sourcebillno")));
                hasError = true;
            }

            if(!has2TFRec){
                if (!hasError) {
                    pushSourceStatus(targetBills, operateOption);
                }
                continue;
            }

            Long compId = (Long) info.getDynamicObject("company").getPkValue();

            String timeCtrlPara = (String) TmcParameterHelper.getAppParameter(TmcAppEnum.BEI.getId(), compId, "bei003");
            // With nocontrol no wait time applies, so the push depends only on the earlier checks.
            if (StringUtils.equals(timeCtrlPara, "nocontrol")) {
                if (!hasError) {
                    pushSourceStatus(targetBills, operateOption);
                }
                continue;
            }
            // The wait time is checked on every loaded source bill, not only those behind TF
            // entries, and each bill that is too recent adds its own message.
            for (DynamicObject targetBill : targetBills) {
                Date submitTime = targetBill.getDate("submittime");
                Date now = new Date();
                int timeCtrl = 0;
                int minCtrl = 0;
                // bei003 maps 0, 1 and 2 to 12, 4 and 1 hours; custom reads a minute count from
                // bei009 and leaves the hour limit at 0.
                if (StringUtils.equals(timeCtrlPara, "0")) {
                    timeCtrl = 12;
                } else if (StringUtils.equals(timeCtrlPara, "1")) {
                    timeCtrl = 4;
                } else if (StringUtils.equals(timeCtrlPara, "2")) {
                    timeCtrl = 1;
                } else if (StringUtils.equals(timeCtrlPara, "custom")) {
                    minCtrl = TmcParameterHelper.getAppIntParameter(TmcAppEnum.BEI.getId(), compId, "bei009");
                }
                // Any other value, a missing parameter, or custom with zero minutes falls back to
                // 12 hours.
                if (timeCtrl == 0 && minCtrl == 0) {
                    timeCtrl = 12;
                }

                // Example: option 1 gives 4 hours, so a bill submitted 3 hours ago has a
                // difference of 3, below 4, and fails.
                if (timeCtrl != 0 && DateUtils.getDiffHours(submitTime, now) < timeCtrl) {
                    this.addErrorMessage(data, String.format(ResManager.loadKDString("付款状态变更为失败的时间间隔为%d小时，本单据%s等待时间未到，请稍候。", "UpdateStateSubmitValidator_3", "tmc-bei-business"), timeCtrl, targetBill.getString("billno")));
                    hasError = true;
                }
                // Only custom can reach here with a nonzero minCtrl; with 30 minutes configured
                // and 20 elapsed, the bill fails.
                if (minCtrl != 0 && DateUtils.getDiffMinute(submitTime, now) < minCtrl) {
                    this.addErrorMessage(data, String.format(ResManager.loadKDString("付款状态变更为失败的时间间隔为%d分钟，本单据%s等待时间未到，请稍候。", "UpdateStateSubmitValidator_4", "tmc-bei-business"), minCtrl, targetBill.getString("billno")));
                    hasError = true;
                }
            }
            if (!hasError) {
                pushSourceStatus(targetBills, operateOption);
            }
        }
    }

    /**
     * The operation's entity name comes from the first bill; all bills share it because all were
     * loaded with sourcetype.
     */
    private void pushSourceStatus(DynamicObject[] targetBills, OperateOption operateOption) {
        TmcOperateServiceHelper.execOperate("updatestatpush", targetBills[0].getDataEntityType().getName(), targetBills, operateOption, true);
    }
}
