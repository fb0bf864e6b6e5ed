/*
 * Runs after a document conversion and gathers the bank reconciliation codes of the source bills
 * into each target bill. For every target bill, afterConvert walks the source rows stored under
 * ConvertSource and reloads each source bill by its id. It passes each source bill to
 * setBankCheckFlagEntity, which keeps one bankcheckentity row per code and copies the detail-info
 * fields configured for the target entity. The same loop joins the non-empty codes into a
 * comma-separated string, which is written to both bankcheckflag and bankcheckflag_tag. The field
 * map is read once per conversion and shared by all target bills.
 */
package kd.tmc.bei.business.convert;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.common.helper.DetailInfoExtFieldsHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.graalvm.collections.Pair;

/**
 * 转单后将上游单据的银行对账码汇总到下游单据
 *
 */
public class BankCheckFlagConverter extends AbstractConvertPlugIn {

    /**
     * <p>转换完成后监听</p>
     *
     * @param e {@link AfterConvertEventArgs}
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        // 目标实体标识
        String targetEntityNumber = this.getTgtMainType().getName();
        // 目标实体，获取数据实体集合（只读）
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        // detailInfo拓展字段取值
        Map<String, Pair<String, DataType>> detailInfoFieldsMap = DetailInfoExtFieldsHelper.getDetailInfoFields(targetEntityNumber);

        // 单据是集合
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            // 上游单据
            List<DynamicObject> srcData = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");

            // A new builder is made for each target bill, so codes from different target bills
            // never mix.
            StringBuilder flagBuilder = new StringBuilder();
            // 下游单据
            DynamicObject targetBill = billDataEntity.getDataEntity();

            // 单据是集合
            for (DynamicObject srcRow : srcData) {
                // Reads the source row's id through the id field property carried by the event,
                // then loads the full source bill; a bill that does not load is skipped without
                // error.
                Object pkValue = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRow);
                // 上游单据
                DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(pkValue, this.getSrcMainType());
                if (sourceBill != null) {
                    // 银行对账码
                    Object bankCheckFlag = sourceBill.get("bankcheckflag");
                    // 设置下游银行对账码，detailInfo数据
                    setBankCheckFlagEntity(sourceBill, targetBill, detailInfoFieldsMap);
                    // 组装银行对账码字符串，需要逗号分隔，为回写做准备
                    if (EmptyUtil.isNoEmpty(bankCheckFlag)) {
                        // Each source row adds its code, so two rows with the same code give
                        // "A,A,"; only the entry rows built in setBankCheckFlagEntity are kept
                        // unique.
                        flagBuilder.append(bankCheckFlag).append(',');
                    }
                }
            }

            String strFlag = flagBuilder.toString();
            // 最后一个逗号单独处理
            if (EmptyUtil.isNoEmpty(strFlag) && strFlag.length() >= 1) {
                // Drops the trailing comma, so "A,B," becomes "A,B". With no codes the builder
                // stays empty and both fields below are set to an empty string.
                strFlag = strFlag.substring(0, strFlag.length() - 1);
            }
            // 银行对账码标识
            targetBill.set("bankcheckflag_tag", strFlag);
            // 银行对账码
            targetBill.set("bankcheckflag", strFlag);

        }
    }

    /**
     * <p>设置下游银行对账码、detailInfo数据</p>
     *
     * @param sourceBill         上游单据
     * @param targetBill         下游单据
     * @param detailInfoFieldsMap 详细信息
     */
    private void setBankCheckFlagEntity(DynamicObject sourceBill, DynamicObject targetBill, Map<String, Pair<String, DataType>> detailInfoFieldsMap) {
        // targetBill单据头标识的银行对账码
        if (targetBill.containsProperty("bankcheckentity")) {

            // Target bills without this entry collection only get the header fields set by the
            // caller.
            DynamicObjectCollection bankCheckEntity = targetBill.getDynamicObjectCollection("bankcheckentity");
            // 单据头银行对账码
            Object bankCheckFlag = sourceBill.get("bankcheckflag");
            // 上游单据银行对账码未填
            if (bankCheckFlag == null) {
                return;
            }
            String flag = bankCheckFlag.toString();
            // 银行对账码为空
            if (EmptyUtil.isEmpty(flag)) {
                return;
            }

            // A row is added only when no existing row matches ignoring case; otherwise the rows
            // equal to the code exactly have their detail info refreshed. An existing "abc" with
            // an incoming "ABC" matches neither test, so nothing is added or changed.
            if (bankCheckEntity.stream().noneMatch(o -> flag.equalsIgnoreCase(o.getString("ebankcheckflag")))) {
                DynamicObject entry = bankCheckEntity.addNew();
                entry.set("ebankcheckflag", flag);
                // 设置详细信息数据
                DetailInfoExtFieldsHelper.setDetailInfoEntry(sourceBill, entry, detailInfoFieldsMap);
            } else if (bankCheckEntity.stream().anyMatch(o -> Objects.equals(o.getString("ebankcheckflag"), flag))) {
                // 若存在，则更新
                List<DynamicObject> eBankCheckEntity = bankCheckEntity.stream().filter(o -> flag.equals(o.getString("ebankcheckflag"))).collect(Collectors.toList());
                if (!eBankCheckEntity.isEmpty()) {
                    for (DynamicObject dynamicObject : eBankCheckEntity) {
                        // 设置详细信息数据
                        DetailInfoExtFieldsHelper.setDetailInfoEntry(sourceBill, dynamicObject, detailInfoFieldsMap);
                    }
                }
            }
        }
    }
}
