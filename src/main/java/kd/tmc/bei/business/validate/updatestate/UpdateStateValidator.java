/*
 * Validates a batch of audited bank bills before their pay state is changed by hand, and adds one
 * error per entity that fails. `getSelector` lists the fields the checks read, and the header and
 * entry status fields are loaded through it. `validate` checks each entity in a fixed order: bill
 * status, bank transaction state, the bit-back flag, then pending change bills, then whether a
 * manual update was already made. Each failed check except the last skips the entity's remaining
 * checks, so an entity gets at most one message. Payment bills and other bills read different
 * state fields.
 */
package kd.tmc.bei.business.validate.updatestate;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.common.helper.PayStateUpdateHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class UpdateStateValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds to the parent's field list rather than replacing it, so the base validator's fields
        // stay loaded; each field read in `validate` must appear here.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("bankpaystate");
        selector.add("paystate");
        //已打回
        selector.add("isbitback");
        selector.add("isupdatingstatus");
        selector.add("company");
        //银行已手动修改状态-付款
        selector.add("isupdatestate");

        //银行已手动修改状态-收款
        selector.add("entrys");
        selector.add("entrys.isupdatestate");
        selector.add("entrys.status");
        return selector;
    }

    /**
     * 校验数据
     *
     * @param dataEntity
     * @throws KDBizException
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        // Allowed bank states are TF, NC and PS, and the same set is used for both bill kinds.
        Object[] validStatusArr = new Object[]{
                BeBillStatusEnum.TF.getValue(),
                BeBillStatusEnum.NC.getValue(),
                BeBillStatusEnum.PS.getValue()};

        //单据标识，付款为 true
        String entityName = dataEntity[0].getDataEntity().getDataEntityType().getName();
        // The bill kind is taken from the first entity only, so the batch must be non-empty and
        // hold a single entity type; payment bills read `bankpaystate` and header `isupdatestate`,
        // and others read `paystate` and entry flags.
        boolean isPayingBill = StringUtils.equals(entityName, "bei_bankpaybill");

        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject data = extData.getDataEntity();

            //业务状态
            String billStatus = data.getString("billstatus");
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                addErrorMessage(extData, ResManager.loadKDString("只有已审核的单据才能修改单据状态。", "UpdateStateValidator_0", "tmc-bei-business",
                        new Object[0]));
                // Each `continue` stops at the first failure so later checks never add a second
                // message for the same entity.
                continue;
            }

            //银行交易状态
            String payStatus = isPayingBill ? data.getString("bankpaystate") : data.getString("paystate");
            // A null state is not in the array, so an entity with no state fails this check.
            if (!Arrays.asList(validStatusArr).contains(payStatus)) {
                if (isPayingBill) {
                    addErrorMessage(extData, ResManager.loadKDString("只有付款状态为交易失败、交易未确认的单据才能修改单据状态。", "UpdateStateValidator_1",
                            "tmc-bei-business", new Object[0]));
                } else {
                    addErrorMessage(extData, ResManager.loadKDString("只有“交易失败”、“部分成功”、“交易未确认”的单据才能修改付款状态。", "UpdateStateValidator_2", "tmc-bei-business",
                            new Object[0]));
                }
                continue;
            }

            //是否已打回
            boolean isBitBack = data.getBoolean("isbitback");
            if (isBitBack) {
                addErrorMessage(extData, ResManager.loadKDString("已打回的单据不能修改付款状态。", "UpdateStateValidator_3", "tmc-bei-business",
                        new Object[0]));
                continue;
            }

            // Checked after the cheaper field checks; the helper receives the entity name so it
            // can look up change bills for either bill kind.
            boolean isUpdatingStatus = PayStateUpdateHelper.isUpdatingStatus(data, entityName);
            if (isUpdatingStatus) {
                addErrorMessage(extData, ResManager.loadKDString("当前单据包含未完成的付款状态变更单，请完成流程审核后再操作。", "UpdateStateValidator_4", "tmc-bei-business", new Object[0]));
                continue;
            }

            boolean isAllSyncTs;
            if (isPayingBill) {
                isAllSyncTs = data.getBoolean("isupdatestate");
            } else {
                // Entries whose status is TS are ignored, and the rest must all carry
                // `isupdatestate`. For example, entries TS, TF(true) and NC(true) leave two
                // flagged entries, so an error is added. If the NC entry were false, the entity
                // would pass. With no entries, or only TS entries, `allMatch` is true and the
                // error is added.
                isAllSyncTs = data.getDynamicObjectCollection("entrys").stream().filter(s -> !BeBillStatusEnum.TS.getValue().equals(s.getString("status"))).allMatch(o -> o.getBoolean("isupdatestate"));
            }
            // As the last check, this needs no `continue`.
            if (isAllSyncTs) {
                addErrorMessage(extData, ResManager.loadKDString("已经手工修改过付款状态，不能再次修改。", "UpdateStateValidator_5", "tmc-bei-business",
                        new Object[0]));
            }
        }
    }
}
