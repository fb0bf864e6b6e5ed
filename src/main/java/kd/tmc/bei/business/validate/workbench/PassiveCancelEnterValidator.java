/*
 * Blocks "cancel generated bills" on passive receipt workbench transaction details when the detail
 * is in the wrong state or its generated bills have moved past the saved stage. `validate` first
 * builds shared filters from every selected detail. It then loads, once for the batch, transfer
 * bills, payment bills and receipt bills whose status is not SAVE. After that it checks each
 * detail against those results. A detail's checks do not stop after a failure, so one detail can
 * collect several error messages. The linked-bill checks run only while the `isDeleteWork` option
 * is "true", which is also its value when the option is absent.
 */
package kd.tmc.bei.business.validate.workbench;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 描述：被动收款工作台-取消生单
 */
public class PassiveCancelEnterValidator extends AbstractValidator {

    private final static Log logger = LogFactory.getLog(PassiveCancelEnterValidator.class);

    /**
     * @description: 校验数据
     */
    @Override
    public void validate() {
        // Primary keys of all selected details, used to find bills whose `sourcebillid` points
        // back at a detail.
        List<Object> cids = Arrays.stream(this.dataEntities).map(o -> o.getDataEntity().getPkValue()).collect(Collectors.toList());
        // Generated-bill ids recorded on each detail's `recedbillentry`, gathered across the whole
        // batch.
        Set<Long> recedBillIds = new HashSet<>(10);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject detailData = dataEntity.getDataEntity();
            DynamicObjectCollection recedBillEntry = detailData.getDynamicObjectCollection("recedbillentry");
            recedBillIds.addAll((Collection) recedBillEntry.stream().map(v -> v.getLong("e_recedbillid")).collect(Collectors.toSet()));
        }
        QFilter sourcebillidFilter = new QFilter("sourcebillid", "in", cids);
        //已记录生成单据id时，按单据id过滤
        if (recedBillIds.size() > 0) {
            // The id filter replaces the source-id filter for the whole batch as soon as any
            // detail has a recorded id, so details without recorded ids are then matched only by
            // the bill-number clause added below.
            sourcebillidFilter = new QFilter("id", "in", recedBillIds);
        }
        // Only bills past the SAVE status are loaded, so any bill found later is one that blocks
        // cancelling.
        QFilter billstatusFilter = new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue());
        // Bill numbers come from `recedbillentry` only for details with `receredway` "handmerge";
        // empty numbers are dropped and duplicates are removed.
        Set<String> recedbillnumberSet = Arrays.stream(Arrays.stream(dataEntities).filter(o -> "handmerge".equals(o.getDataEntity().getString("receredway"))).map(o -> o.getDataEntity()).toArray(DynamicObject[]::new))
            .map(o -> o.getDynamicObjectCollection("recedbillentry"))
            .flatMap(o -> o.stream().map(p -> p.getString("e_recedbillnumber")))
            .filter(o -> !EmptyUtil.isEmpty(o))
            .distinct()
            .collect(Collectors.toSet());
        //手工合并生单的对应单据编号
        if (!EmptyUtil.isEmpty(recedbillnumberSet) && recedbillnumberSet.size() > 0)
            sourcebillidFilter = sourcebillidFilter.or(new QFilter("billno", "in", recedbillnumberSet));

        // The transfer bills and payment bills below share the same two filters; both filters must
        // hold.
        DynamicObject[] businessBillsFca = BusinessDataServiceHelper.load("fca_transdownbill", "id,billno,billstatus,sourcebillid", new QFilter[]{sourcebillidFilter, billstatusFilter});

        DynamicObject[] businessBills = BusinessDataServiceHelper.load("cas_paybill", "id,billno,billstatus,org,bankcheckflag,sourcebillid,ishandlink", new QFilter[]{sourcebillidFilter, billstatusFilter});
        List<String> recedBillNumber = AutoMatchHelper.getRecedBillNumber(Arrays.stream(dataEntities).map(o -> o.getDataEntity()).toArray(DynamicObject[]::new));
        // Receipt bills are matched only by the bill numbers `AutoMatchHelper` returns for the
        // whole batch, never by source id.
        DynamicObject[] businessBillR = BusinessDataServiceHelper.load("cas_recbill", "id,billno,billstatus", new QFilter[]{new QFilter("billno", "in", recedBillNumber), billstatusFilter});
        //是否删除工作台单据
        String isDeleteWork = "true";
        // The option value is compared as the string "true" below, so any other value turns off
        // the linked-bill checks.
        if (this.getOption().containsVariable("isDeleteWork")) {
            isDeleteWork = this.getOption().getVariableValue("isDeleteWork");
        }


        for (ExtendedDataEntity dataEntity : this.dataEntities) {

            DynamicObject detailData = dataEntity.getDataEntity();

            String receredtype = detailData.getString("receredtype");
            // Only "accounted" details may be cancelled; other details still go through the checks
            // below.
            if (!ReceredtypeEnum.ACCOUNTED.getValue().equals(receredtype)) {
                String msg = ResManager.loadKDString("只有“已确认”状态的交易明细才能进行取消生单。", "RecCancelEnterValidator_0", "tmc-bei-business");
                this.addMessage(dataEntity, msg, ErrorLevel.Error);
            }

            //判断是否符合条件
            String receredway = detailData.getString("receredway");
            // Only details generated by rule, by hand or by manual merge qualify; a null
            // `receredway` matches none of them and fails.
            if (!(StringUtils.equalsAny(receredway, ReceredWayEnum.RULE.getValue(), ReceredWayEnum.HAND.getValue(), ReceredWayEnum.HANDMERGE.getValue()))) {
                String billno = detailData.getString("billno");
                String format = String.format(ResManager.loadKDString("交易明细编号：%s操作失败。只有通过“按规则生单”或“手工生单”或“手工合并生单”操作成功的交易明细，才能取消生单。",
                        "RecCancelEnterValidator_1", "tmc-bei-business"), billno);
                this.addMessage(dataEntity, format, ErrorLevel.Error);
            }
            // 需删除工作台单据时，判断关联的收款单、付款单、划拨单是否为暂存状态
            if ("true".equals(isDeleteWork)) {
                String billno = detailData.getString("billno");
                // 判断生成的收款单是否为暂存状态
                List<String> recedBillNumbers = AutoMatchHelper.getRecedBillNumber(new DynamicObject[]{detailData});
                // Each batch-loaded receipt bill is already non-SAVE, so a single bill-number
                // match with this detail's numbers is enough to block it.
                boolean result = Arrays.stream(businessBillR).anyMatch(businessBill -> recedBillNumbers.contains(businessBill.getString("billno")));
                if (result) {
                    String format = String.format(ResManager.loadKDString("操作失败，交易明细“%s”生成的收款单不是暂存状态，不能取消生单，请先对收款单进行处理。", "PassivePayWorkbenchList_55", "tmc-bei-business"), billno);
                    this.addMessage(dataEntity, format, ErrorLevel.Error);

                }
                // A payment bill belongs to this detail if its `sourcebillid` equals the detail id
                // as a string, or if its bill number is one of the detail's generated numbers.
                result = Arrays.stream(businessBills).anyMatch(businessBill -> detailData.getString("id").equals(businessBill.getString("sourcebillid")) || recedBillNumbers.contains(businessBill.getString("billno")));
                if (result) {
                    String format = String.format(ResManager.loadKDString("操作失败，交易明细“%s”生成的付款单不是暂存状态，不能取消入账，请先对付款单进行处理。", "RecCancelEnterValidator_22", "tmc-bei-business"), billno);
                    this.addMessage(dataEntity, format, ErrorLevel.Error);
                }
                // Transfer bills use the same two-way match as payment bills, against the transfer
                // bills loaded for the batch.
                result = Arrays.stream(businessBillsFca).anyMatch(businessBill -> detailData.getString("id").equals(businessBill.getString("sourcebillid")) || recedBillNumbers.contains(businessBill.getString("billno")));
                if (result) {
                    String format = String.format(ResManager.loadKDString("操作失败，交易明细“%s”生成的划拨单不是暂存状态，不能取消入账，请先对划拨单进行处理。", "RecCancelEnterValidator_20", "tmc-bei-business"), billno);
                    this.addMessage(dataEntity, format, ErrorLevel.Error);
                }
            }



        }


    }

}
