/*
 * Validates refund confirmation for each selected detail. A detail must have receredtype "0" and a
 * refundsource, and the cas RefundService must report that refund source bills exist for it.
 * Checks run in order, so each detail gets at most one error.
 */
package kd.tmc.bei.business.validate.detail;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 退票确认校验
 *
 */
public class TransDetailRenoteValidator extends AbstractValidator {
    /**
     * Compared against receredtype, not refundsource.
     */
    private static final String WAIT_SURE="0";//待确认

    @Override
    public void validate(){
        String billNos;
        ExtendedDataEntity[] entities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : entities) {
            DynamicObject detailBill = dataEntity.getDataEntity();
            if(!WAIT_SURE.equals(detailBill.getString("receredtype"))){
                billNos = ResManager.loadKDString("请选择待确认的流水进行退票处理。", "TransDetailRenoteValidator_1", "tmc-bei-business");
                this.addErrorMessage(dataEntity,billNos);
            }else if(StringUtils.isBlank(detailBill.getString("refundsource"))){
                billNos = ResManager.loadKDString("不可选择退票来源为空的流水进行退票处理。", "TransDetailRenoteValidator_2", "tmc-bei-business");
                this.addErrorMessage(dataEntity,billNos);
            }else {
                // Reached only when both local checks pass, so the remote service is called once
                // per eligible detail; its Boolean result is cast and unboxed.
                boolean haveRefundBills = (Boolean) DispatchServiceHelper.invokeBizService("fi", "cas", "RefundService", "checkHaveRefundBills", new Object[]{detailBill});
                if(!haveRefundBills){
                    billNos = ResManager.loadKDString("您选择的退票流水找不到对应的退票源单，确认退票失败。", "TransDetailRenoteValidator_3", "tmc-bei-business");
                    this.addErrorMessage(dataEntity,billNos);
                }
            }
        }
    }

}
