/*
 * Looks up extension field names that plugins registered on the IAfterBankPayQueryExt extension
 * point for the four payment-query reserve fields. It keeps only names that start with the current
 * ISV id. The result maps each reserve key a plugin supplied to that name, or to "" when the name
 * is rejected.
 */
package kd.tmc.bei.business.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.extplugin.PluginProxy;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.tmc.bei.extpoint.bankpay.IAfterBankPayQueryExt;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * BankPayQueryExtHelper
 * 银行付款查询结果- 扩展插件关联 helper类
 */
public class BankPayQueryExtHelper {

    private static final Log logger = LogFactory.getLog(BankPayQueryExtHelper.class);

    /**
     * 获取扩展插件中 付款结果 - 备用字段
     */
    public static Map<String, String> getPayQueryResultExtFields(){
        Map<String, String> resultFieldMap = new HashMap<>(4);
        PluginProxy<IAfterBankPayQueryExt> pluginProxy = PluginProxy.create(IAfterBankPayQueryExt.class,
                "kd.sdk.tmc.bei.extpoint.bankpay.IAfterBankPayQueryExt.getExtReversedFields");
        List<Map<String, String>> resultList = pluginProxy.callReplace(ext -> ext.getExtReversedFields());
        // 获取扩展字段 , 只取第一个
        if (resultList != null && !resultList.isEmpty()){
            // Only the first map returned is used; any further results are ignored.
            Map<String, String> fieldMap = resultList.get(0);
            if (fieldMap != null && !fieldMap.isEmpty()){
                logger.info("同步付款状态 -- 二开备用字段映射:" + fieldMap);
                List<String> reversedFields = Arrays.asList("reversed1","reversed2","reversed3","reversed4");
                String isv = ISVService.getISVInfo().getId();
                logger.info("开发商标识:" + isv);
                // Only these four keys are copied. A key with an empty value, or one not prefixed
                // with the ISV id, still appears but maps to "". Example: with ISV id "x",
                // {"reversed1": "x_f", "reversed2": "y_f", "other": "z"} gives {"reversed1":
                // "x_f", "reversed2": ""}.
                for (String reversedField : reversedFields){
                    if (fieldMap.containsKey(reversedField)){
                        String extField = fieldMap.get(reversedField);
                        resultFieldMap.put(reversedField, EmptyUtil.isNoEmpty(extField) && extField.startsWith(isv) ? extField : "");
                    }
                }
            }
        }
        // The map is empty when no plugin returns a non-empty map.
        return resultFieldMap;
    }


}
