/*
 * Turns selected bank transaction detail records into receipt, payment or fund transfer bills
 * through push conversion, either by matching rules or toward one target the caller names. The
 * rule path loads the details and asks RecPayRuleHelper which target type each detail maps to and
 * what field values to fill. It then groups the details per target entity and pushes each group
 * with the rule id configured on the source entity's push operation. Finally it writes the matched
 * values onto the pushed bills, found through their sourcebillid. On the rule path, receipt bills
 * first pass an organisation initialisation check that records per-bill errors in the caller's
 * OperationResult. The manual path pushes every detail to a single target without any filling.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.botp.helper.SystemStatusCtrolHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.helper.BeiBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class WorkBenchHelper {


    private static final Log LOGGER = LogFactory.getLog(WorkBenchHelper.class);

	
	/**
	 * @Description: 通用下推接口，可传"way"参数确定是自动化下推还是手工下推，way="rule"为自动化下推,way="hand"为手工下推,参数如其他
	 * @param: [selectedPks, entity, way, target, isThrowErr, result]
	 * @return: java.util.Map<java.lang.String,kd.bos.dataentity.entity.DynamicObject [ ]> {目标实体:目标实体[]}
	 */
	
	public static Map<String, DynamicObject[]> getTargetBillByWay(Object[] selectedPks,
            String entity, String way, String target, boolean isThrowErr, OperationResult result) {
		// Returned empty when way is neither "rule" nor "hand"; a null way throws
		// NullPointerException from the String switch.
		Map<String, DynamicObject[]> targetBills = new HashMap<>(4);
		switch (way) {
		case "rule":
			targetBills = createBusinessBillRule(selectedPks, entity, isThrowErr, result);
			break;
		case "hand":
			targetBills = createBusinessBillHand(selectedPks, entity, target);
		default:
			break;
		}
		return targetBills;
	}

    /**
     * 检查单据上的资金组织是否初始化
     * */
    private static List<DynamicObject> checkOrgIni(List<DynamicObject> srcBills, boolean isThrowErr, OperationResult result) {
        // Keeps only bills whose company has a system status record with an exchange rate table
        // set, adding an error to result for each other bill. When isThrowErr is true the list is
        // returned unchecked. Null or empty input yields a new empty list.
        if (srcBills != null && srcBills.size() != 0) {
            if (isThrowErr)
                return srcBills;
            // orgIds makes the status lookup run once per company, and orgIds_err keeps the failed
            // companies. Example: bills A and B of company 7 with no exchange rate table; A
            // triggers the lookup and an error, then B takes the orgIds_err branch and gets its
            // own error without a second lookup.
            Set<Long> orgIds = new HashSet<>(srcBills.size());
            Set<Long> orgIds_err = new HashSet<>(srcBills.size());
            List<DynamicObject> returns = new ArrayList<>(srcBills.size());
            for (DynamicObject srcBill : srcBills) {
                Long orgId = srcBill.getDynamicObject("company").getLong("id");
                if (orgIds.add(orgId)) {
                    DynamicObject systemStatusCtrol = SystemStatusCtrolHelper.getSystemStatusCtrol(orgId);
                    if (systemStatusCtrol != null && systemStatusCtrol.getDynamicObject("exratetable") != null) {
                        returns.add(srcBill);
                    }else {
                        orgIds_err.add(orgId);
                        doException(srcBill, result);
                    }
                }else {
                    if(orgIds_err.contains(orgId)) {
                        doException(srcBill,  result);
                    } else {
                        returns.add(srcBill);
                    }
                }
            }
            return returns;
        } else {
            return new ArrayList<>(16);
        }
    }
	
	/**
	 * @Description: 根据流水信息匹配规则生成付款单/收款单
	 * @param: [selectedPks, entity, isThrowErr, result]
	 * @return: java.util.Map<java.lang.String , kd.bos.dataentity.entity.DynamicObject [ ] > {目标实体:目标实体[]}
	 */
	
	public static Map<String, DynamicObject[]> createBusinessBillRule(Object[] selectedPks,
            String entity, boolean isThrowErr, OperationResult result) {

        LOGGER.info("createBusinessBillRule begin");

		// Primary keys arrive as Objects and are converted through toString to Long, so each must
		// print as a whole number.
		DynamicObject[] transDetail = BusinessDataServiceHelper.load(
		        Arrays.stream(selectedPks).map(p -> Long.valueOf(p.toString())).toArray(),
				EntityMetadataCache.getDataEntityType(entity));
		// Any entity other than bei_intelpay is handled as the receipt side.
		String type = "rec";
		if ("bei_intelpay".equals(entity)) {
			type = "pay";
		}

		// Indexes the loaded details by id so rule results, keyed by the same id, can be joined
		// back to their records.
		Map<Long, DynamicObject> detailMap = new HashMap<>(8);
		for (DynamicObject dynamicObject : transDetail) {
			detailMap.put(dynamicObject.getLong("id"), dynamicObject);
		}

        // Each entry maps a detail id to the matched target type string (left) and the field
        // values to apply after pushing (right); only details with an entry here are pushed.
        Map<Long, Pair<String, Map<String, Object>>> smp = RecPayRuleHelper.getBillNameByMatchRuleApiFill(selectedPks, type,
                isThrowErr, result);
		// fillMap:待填充的值 listMap：出口实体:单据
		Map<Long, Map<String, Object>> fillMap = new HashMap<>(4);
		Map<String, List<DynamicObject>> listMap = new HashMap<>(4);
		for (Map.Entry<Long, Pair<String, Map<String, Object>>> entry : smp.entrySet()) {
			// Groups details by target entity name. Type strings unknown to getEntityNameByString
			// group under a null key and are never pushed, since only the four known names are
			// read below.
			List<DynamicObject> dynamicObjects = listMap
					.get(getEntityNameByString(entry.getValue().getLeft()));
			if (EmptyUtil.isEmpty(dynamicObjects)) {
				dynamicObjects = new ArrayList<>(8);
				dynamicObjects.add(detailMap.get(entry.getKey()));
			} else {
				dynamicObjects.add(detailMap.get(entry.getKey()));
			}
			fillMap.put(entry.getKey(), entry.getValue().getRight());
			listMap.put(getEntityNameByString(entry.getValue().getLeft()), dynamicObjects);
		}
		Map<String, DynamicObject[]> targetBills = new HashMap<>(4);
		String ruleId = "";
		LOGGER.info("[createBusinessBillRule]下推单据：{}", listMap.keySet());
		if ("rec".equals(type)) {
			// Only receipt bills go through checkOrgIni; if every receipt detail fails, nothing is
			// pushed and cas_recbill is absent from the result.
			if (EmptyUtil.isNoEmpty(listMap.get("cas_recbill"))) {
                List<DynamicObject> bills_ok = checkOrgIni(listMap.get("cas_recbill"),  isThrowErr,  result);
                if(bills_ok.size() > 0){
                    ruleId = getRuleIdByOP("bei_intelrec", "pushandsave");
                    targetBills.put("cas_recbill", BeiBotpHelper.push(bills_ok
                                    .toArray(new DynamicObject[0]), "cas_recbill", ruleId));
                }
			}

			if (EmptyUtil.isNoEmpty(listMap.get("fca_transupbill"))) {
				ruleId = getRuleIdByOP("bei_intelrec", "pushandsavefca");
				targetBills.put("fca_transupbill",
						BeiBotpHelper.push(listMap.get("fca_transupbill").toArray(new DynamicObject[0]),
								"fca_transupbill", ruleId));
			}
		} else {
			if (EmptyUtil.isNoEmpty(listMap.get("cas_paybill"))) {
				ruleId = getRuleIdByOP("bei_intelpay", "pushandsave");
				targetBills.put("cas_paybill",
						BeiBotpHelper.push(listMap.get("cas_paybill").toArray(new DynamicObject[0]), "cas_paybill", ruleId));
			}
			if (EmptyUtil.isNoEmpty(listMap.get("fca_transdownbill"))) {
				ruleId = getRuleIdByOP("bei_intelpay", "pushandsavefca");
				targetBills.put("fca_transdownbill",
						BeiBotpHelper.push(listMap.get("fca_transdownbill").toArray(new DynamicObject[0]),
								"fca_transdownbill", ruleId));
			}
		}

		// Pushed bills keep the source detail id in sourcebillid, which fillTargetBills uses to
		// pick each bill's rule values from fillMap.
		return fillTargetBills(targetBills, fillMap);
	}

	private static String getRuleIdByOP(String entity, String opKey) {
		Map<String, Object> operateMetaMap = EntityMetadataCache.getDataEntityOperate(entity,
				opKey);
		Map<String, Object> opParameter = (Map<String, Object>) operateMetaMap.get("parameter");
		String ruleId = (String) opParameter.get("ruleid");
		if (StringUtils.equals(ruleId, "@all")) {
			ruleId = "";
		}
		return ruleId;
	}

	/**
	 * Fills each pushed bill in place, then puts the same arrays into a new map. Null or empty
	 * arrays are dropped, so a target that produced no bills has no key.
	 */
	private static Map<String, DynamicObject[]> fillTargetBills(Map<String, DynamicObject[]> targetBills,
			Map<Long, Map<String, Object>> fillMap) {
		Map<String, DynamicObject[]> stringHashMap = new HashMap<>(4);
		for (Map.Entry<String, DynamicObject[]> entry : targetBills.entrySet()) {
			DynamicObject[] dynamicObjects = entry.getValue();
			if (dynamicObjects == null || dynamicObjects.length == 0) {
				continue;
			}
			for (int i = 0; i < dynamicObjects.length; i++) {
				Long sourceBillId = dynamicObjects[i].getLong("sourcebillid");
				Map<String, Object> fills = fillMap.get(sourceBillId);
				if (EmptyUtil.isNoEmpty(fills)) {
					fillBillByRule(dynamicObjects[i], fills, entry.getKey());
				}
			}
			stringHashMap.put(entry.getKey(), dynamicObjects);
		}
		return stringHashMap;
	}

	/**
	 * Applies the type-specific filler for the target key, then copies any further fields listed
	 * in cas_billconvertfieldcfg whose billtype matches the key.
	 */
	private static void fillBillByRule(DynamicObject dynamicObject, Map<String, Object> fills, String key) {

		if (fills == null || fills.isEmpty()) {
			return;
		}
		switch (key) {
			case "cas_recbill":
				WorkBenchFillBill.setRecValueByRule(fills, dynamicObject);
				break;
			case "cas_paybill":
				WorkBenchFillBill.setPayValueByRule(fills, dynamicObject);
				break;
			case "fca_transdownbill":
			case "fca_transupbill":
				WorkBenchFillBill.setTransBillValue(fills, dynamicObject);
				break;
			default:
				break;
		}

		// The configuration table is queried unfiltered on every call, that is once per bill being
		// filled.
		DynamicObjectCollection billConFieldConfigs =
				QueryServiceHelper.query("cas_billconvertfieldcfg", "billtype, datatype, tarfieldname", null);

		billConFieldConfigs.stream().filter(billConFieldConfig -> {
			String billtype = billConFieldConfig.getString("billtype");
			// A billtype of "recvbill" becomes "recbill" so that it matches inside "cas_recbill";
			// other types match as plain substrings of the key, e.g. "paybill" in "cas_paybill".
			if ("recvbill".equals(billtype)) {
				billtype = billtype.replace("v", "");
			}
			return EmptyUtil.isNoEmpty(key) && key.contains(billtype);
		}).forEach(billConFieldConfig -> {
			String tarfieldname = billConFieldConfig.getString("tarfieldname");
			// A configured field the bill lacks is skipped. A field it has is overwritten with the
			// fill value, or with null when fills has no entry for it.
			if (dynamicObject.containsProperty(tarfieldname)) {
				dynamicObject.set(tarfieldname, fills.get(tarfieldname));
			}
		});
	}

	/**
	 * @Description: targetEntity: 收款单"rec"/"recbill"、付款单"pay"/"paybill"、或"downbill"、"upbill"
	 * @param: [selectedPks, entity, targetEntity]
	 * @return: java.util.Map<java.lang.String , kd.bos.dataentity.entity.DynamicObject [ ] > {目标实体:目标实体[]}
	 */
	
	public static Map<String, DynamicObject[]> createBusinessBillHand(Object[] selectedPks,
			String entity, String targetEntity) {
        // Short names such as "rec" or "paybill" are normalised here; fully qualified names such
        // as "cas_recbill" are not in the mapping and become null.
        targetEntity = getEntityNameByString(targetEntity);
        DynamicObject[] transDetail = BusinessDataServiceHelper.load(
                Arrays.stream(selectedPks).map(p -> Long.valueOf(p.toString())).toArray(),
                EntityMetadataCache.getDataEntityType(entity));
		Map<String, DynamicObject[]> targetBills = new HashMap<>(4);
		String ruleId = "";
		String opKey = "";
		// Cash bills use the pushandsave operation and transfer bills use pushandsavefca. The rule
		// id comes from bei_intelpay for payment and downbill targets and from bei_intelrec
		// otherwise.
		if ("cas_recbill".equals(targetEntity) || "cas_paybill".equals(targetEntity)) {
			opKey = "pushandsave";
		} else {
			opKey = "pushandsavefca";
		}
		if ("cas_paybill".equals(targetEntity) || "fca_transdownbill".equals(targetEntity)) {
			ruleId = getRuleIdByOP("bei_intelpay", opKey);
		} else {
			ruleId = getRuleIdByOP("bei_intelrec", opKey);
		}
		targetBills.put(targetEntity, BeiBotpHelper.push(transDetail, targetEntity, ruleId));
		return targetBills;
	}

	/**
	 * Unknown types return null; a null type throws from the String switch.
	 */
	private static String getEntityNameByString(String type) {
		switch (type) {
			case "rec":
			case "recbill":
				return "cas_recbill";
			case "pay":
			case "paybill":
				return "cas_paybill";
			case "downbill":
				return "fca_transdownbill";
			case "upbill":
				return "fca_transupbill";
			default:
				return null;
		}
	}

    /**
     * Records one error per bill, with its billno in the localized message and its primary key so
     * the result points at the failing detail.
     */
    private static void doException(DynamicObject detailDO, OperationResult result) {
        LOGGER.info("WorkBenchHelper.doException");
        String errorStr = String.format(ResManager
                .loadKDString("单据【%1$s】上的资金组织没有结束初始化",
                "WorkBenchHelper_01", "tmc-bei-business", new Object[0]),
                detailDO.getString("billno"));

        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setLevel(ErrorLevel.Error);
        operateErrorInfo.setPkValue(detailDO.getPkValue());
        operateErrorInfo.setMessage(errorStr);
        result.addErrorInfo(operateErrorInfo);
    }
}
