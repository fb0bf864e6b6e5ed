/*
 * Validates the mark-refund and cancel-refund-mark operations on a single transaction detail. The
 * operation key picks the branch: "markrenote" checks marking, and any other key is treated as
 * cancelling. Either branch throws KDBizException when the selection is not exactly one detail,
 * which stops the operation. A detail in the wrong state only gets an error message, and within a
 * branch just the first failing check reports.
 */
package kd.tmc.bei.business.validate.detail;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;

/**
 * 标记/取消退票校验
 *
 */
public class TransDetailMarkRenoteTagValidator extends AbstractValidator {
    /**
     * When marking this is compared with receredtype, and when cancelling with refundsource.
     */
    private static final String WAIT_SURE="0";//待确认

    @Override
    public void validate(){
        String billNos;
        ExtendedDataEntity[] entities = this.getDataEntities();
        ExtendedDataEntity transDetailEntity = entities[0];
        DynamicObject transDetailBill = transDetailEntity.getDataEntity();
        //标记退票
        String operateKey = this.getOperateKey();
        String refundSource = transDetailBill.getString("refundsource");
        // Any key other than "markrenote" falls through to the cancel branch.
        if("markrenote".equals(operateKey)){
            if(entities.length != 1){
                billNos = ResManager.loadKDString("请选择一笔流水进行退票标记。", "TransDetailMarkRenoteTagValidator_1", "tmc-bei-business");
                throw new KDBizException(billNos);
            }else {
                // A non-blank refundsource means the detail is already marked, so that check comes
                // first; after it, receredtype must be "0" and no claim notice bill may be linked.
                if(StringUtils.isNotBlank(refundSource)){
                    billNos = ResManager.loadKDString("当前所选流水已经标记为退票，不可重复标记。", "TransDetailMarkRenoteTagValidator_2", "tmc-bei-business");
                    this.addErrorMessage(transDetailEntity,billNos);
                }else if(!WAIT_SURE.equals(transDetailBill.getString("receredtype"))){
                    billNos = ResManager.loadKDString("当前所选流水不是待确认状态，无法标记为退票。", "TransDetailMarkRenoteTagValidator_3", "tmc-bei-business");
                    this.addErrorMessage(transDetailEntity,billNos);
                }else if(StringUtils.isNotBlank(transDetailBill.getString("claimnoticebillno"))) {
                    billNos = ResManager.loadKDString("当前所选流水已被通知认领使用，无法标记为退票。", "TransDetailMarkRenoteTagValidator_8", "tmc-bei-business");
                    this.addErrorMessage(transDetailEntity,billNos);
                }
            }
        }

        //取消标记
        else {
            if(entities.length != 1){
                billNos = ResManager.loadKDString("请选择一笔流水取消退票标记。", "TransDetailMarkRenoteTagValidator_4", "tmc-bei-business");
                throw new KDBizException(billNos);
            }else {
                // Cancelling needs a refundsource that is present and not "0"; the message treats
                // a value of "0" as a mark not set by hand.
                if(StringUtils.isBlank(refundSource)){
                    billNos = ResManager.loadKDString("当前所选流水无退票标识，无需取消退票标记。", "TransDetailMarkRenoteTagValidator_5", "tmc-bei-business");
                    this.addErrorMessage(transDetailEntity,billNos);
                }else if(WAIT_SURE.equals(refundSource)){
                    billNos = ResManager.loadKDString("当前所选流水非手工标记，无法取消退票标记。", "TransDetailMarkRenoteTagValidator_6", "tmc-bei-business");
                    this.addErrorMessage(transDetailEntity,billNos);
                }else if(StringUtils.isNotBlank(transDetailBill.getString("claimnoticebillno"))) {
                    billNos = ResManager.loadKDString("当前所选流水已被通知认领使用，无法取消退票标记。", "TransDetailMarkRenoteTagValidator_7", "tmc-bei-business");
                    this.addErrorMessage(transDetailEntity,billNos);
                }
            }
        }

    }

}
