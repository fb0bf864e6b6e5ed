/*
 * Checks whether transaction details may go through manual confirmation. With one detail selected,
 * it adds an error when the detail has a claim notice bill number or a receredtype of "1", "3" or
 * "4". With several details it adds no errors. Instead it gathers the details that fail the same
 * test into an id-to-billno map and, if any exist, stores it as JSON in the option variable
 * noMatchBillNo. An empty selection does nothing.
 */
package kd.tmc.bei.business.validate.detail;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @Description 手工确认操作校验类
 */

public class TransDetailManualMatchValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("claimnoticebillno");
        selector.add("receredtype");
        selector.add("billno");
        selector.add("company");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        if(dataEntity.length == 1){
            DynamicObject data = dataEntity[0].getDataEntity();
            String claimNoticeBillNo = data.getString("claimnoticebillno");
            String receredType = data.getString("receredtype");
            // The detail passes only when its claim notice bill number is blank and its
            // receredtype is none of "1", "3", "4"; a null receredtype passes this second part.
            boolean checkPass = StringUtils.isBlank(claimNoticeBillNo)
                    && !Arrays.asList("1", "3", "4").contains(receredType);
            Long orgId = (Long) data.getDynamicObject("company").getPkValue();
            if(!checkPass){
                this.addErrorMessage(dataEntity[0], ResManager.loadKDString("所选交易明细无需匹配业务单据或者已经通知认领。",
                        "TransDetailManualMatchValidator_0", "tmc-bei-business"));
            }
        }else if(dataEntity.length > 1){
            // LinkedHashMap keeps the details in selection order, so the JSON lists bill numbers
            // in the order they were chosen.
            Map<Long,String> noMatchBillMap = new LinkedHashMap<>(dataEntity.length);
            // Uses the inverse of the single-detail test: a detail is collected when it has a
            // notice bill number or its receredtype is "1", "3" or "4".
            List<ExtendedDataEntity> dataList = Arrays.stream(dataEntity).filter(d ->
                    StringUtils.isNotEmpty(d.getDataEntity().getString("claimnoticebillno")) ||
                            Arrays.asList("1", "3", "4").contains(d.getDataEntity().getString("receredtype"))).collect(Collectors.toList());
            for (ExtendedDataEntity data : dataList) {
                // Keys are detail ids, so a repeated id keeps only the last billno.
                noMatchBillMap.put(data.getDataEntity().getLong("id"),data.getDataEntity().getString("billno"));
            }
            if(!noMatchBillMap.isEmpty()){
                // Nothing is stored when every detail passes.
                this.getOption().setVariableValue("noMatchBillNo", JSON.toJSONString(noMatchBillMap));
            }
        }
    }
}
