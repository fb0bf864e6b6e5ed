package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.bei.common.enums.AsstActTypeEnum;
import kd.tmc.bei.common.enums.DataTypeEnum;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 收付款规则引擎处理通用方法
 */
public class RecPayRuleHelper {

    private static final Log LOGGER = LogFactory.getLog(RecPayRuleHelper.class);
    /**
     * When a matched entry's bill type equals this or DOWN_BILL, the returned pair is keyed by
     * that bill type instead of the transaction type, and matchRuleBill also demands the
     * account-group check.
     */
    private static final String UP_BILL = "upbill";
    private static final String DOWN_BILL = "downbill";
    /**
     * Strips runs of whitespace; always applied before SYMBOL_REGEX when counterparty names are
     * normalised for comparison.
     */
    private static final String EMPTY_REGEX = "\\s+";
    /**
     * Matches any character that is not a letter, a digit or a CJK ideograph; for example "ABC
     * Co., Ltd." loses its spaces to "ABCCo.,Ltd." and then its punctuation to "ABCCoLtd".
     */
    private static final String SYMBOL_REGEX = "[^\\p{L}\\p{N}\\u4e00-\\u9fff]";

    /**
     * 批量对于交易明细不同进行匹配规则，使用错误校验规则
     * (不同交易明细可能会匹配到不同的规则)
     *
     * @param ids 交易对象的id
     * @param type 交易类型  "rec"收款  "pay"付款
     * @param isThrowErr 是否抛异常
     * @param result 操作结果
     * @return 返回值。 <transId,pair<规则type,生单需要的字段值>
     */
    public static Map<Long, Pair<String, Map<String, Object>>> getBillNameByMatchRuleApiFill(Object[] ids, String type, boolean isThrowErr, OperationResult result) {
        Map<Long, Pair<String, Map<String, Object>>> pairHashMap = new HashMap<>(ids.length);
        // A blank type or empty id array returns null rather than an empty map, so callers must
        // handle both a null and a map.
        if (StringUtils.isBlank(type) || EmptyUtil.isEmpty(ids)) {
            return null;
        }
        // Each id is parsed from its toString form, so a non-numeric id raises
        // NumberFormatException before any lookup runs.
        List<Long> list = Arrays.stream(ids).map(o -> Long.valueOf(o.toString())).collect(Collectors.toList());
        // Conversion field configs are read once, with no filter, and reused for every id inside
        // fillConvertFields.
        DynamicObjectCollection billConFieldConfigs = QueryServiceHelper.query("cas_billconvertfieldcfg",
                "billtype, datatype, extendname, tarfieldname", null);
        // Every id ends up with exactly one entry, and when nothing matches the default is
        // Pair(type, empty map), so callers can tell "no rule" apart from a missing id only by the
        // empty map.
        for (int i = 0; i < list.size(); i++) {
            Long aLong = list.get(i);
            // A fresh map for each id, because getBankDetailDy fills it from that row's result
            // type and matchRuleBill needs it to evaluate data filters against the same row.
            Map<String, DynamicProperty> fldProperties = new HashMap<>();
            QFilter filter = new QFilter("id", "=", aLong);
            // The filter on a single id means at most one detail row is expected, and only get(0)
            // is used below.
            DynamicObjectCollection detailAllDys = getBankDetailDy(fldProperties, new QFilter[]{filter});
            if (detailAllDys == null || detailAllDys.isEmpty()) {
                pairHashMap.put(aLong, Pair.of(type, new HashMap<>(8)));
                continue;
            }
            // 优先取交易明细上的规则名称进行匹配
            String entityName = "rec".equals(type) ? "bei_intelrec" : "bei_intelpay";
            // The rule name saved on the intelligent record takes priority over filter-based
            // matching of rule entries.
            DynamicObject transDetail = QueryServiceHelper.queryOne(entityName, "rulename",
                    new QFilter("id", "=", aLong).toArray());
            String ruleName = transDetail.getString("rulename");
            DynamicObject rule;
            if (StringUtils.isNotBlank(ruleName)) {
                // 1.获取有规则指定本组织的生单规则
                QFilter commonFilter = getRuleCommonFilter(detailAllDys.get(0), type, false);
                QFilter qFilter = new QFilter("entryentity.e_rulesname", "=", ruleName);
                rule = BusinessDataServiceHelper.loadSingle("cas_recpayrule",
                        new QFilter[]{commonFilter, qFilter});
                if (rule == null) {
                    // 2.没有有规则指定本组织的生单规则则获取有规则指定全组织的生单规则
                    QFilter comFilter = getRuleCommonFilter(detailAllDys.get(0), type, true);
                    rule = BusinessDataServiceHelper.loadSingle("cas_recpayrule",
                            new QFilter[]{comFilter, qFilter});
                }
                if (rule != null) {
                    // 获取匹配到的单据规则行
                    DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
                    // The named entry is taken directly, so its data filter and the account-group
                    // check for upbill/downbill are not evaluated on this path.
                    List<DynamicObject> ruleEntry = entryentity.stream().filter(e -> ruleName.equals(e.getString("e_rulesname"))
                            && "rule".equals(e.getString("e_handlescheme"))).collect(Collectors.toList());
                    if (EmptyUtil.isNoEmpty(ruleEntry)) {
                        DynamicObject matchRule = ruleEntry.get(0);
                        String billType = matchRule.getString("e_handlebill");
                        // For upbill/downbill the pair key is the bill type; any other bill type
                        // is reported under the transaction type.
                        if (UP_BILL.equals(billType)
                                || DOWN_BILL.equals(billType)) {
                            pairHashMap.put(aLong, Pair.of(billType, getFillInfo(type, matchRule, detailAllDys.get(0), isThrowErr, result)));
                        } else {
                            pairHashMap.put(aLong, Pair.of(type, getFillInfo(type, matchRule, detailAllDys.get(0), isThrowErr, result)));
                        }
                        // Must run after the put above, because fillConvertFields reads the pair
                        // just stored for this id and adds to its map in place.
                        fillConvertFields(pairHashMap, aLong, billConFieldConfigs, matchRule);
                        // If the named rule was found but has no matching "rule" entry, control
                        // skips this continue and scans that same rule's entries with their
                        // filters below.
                        continue;
                    }
                }
            } else {
                // 智能流获配按原有逻辑走：按规则走
                rule = getMatchingRule(detailAllDys.get(0), type, "rule", false);
            }
            // 智能流获配如果按规则获配都无法获取则设置为空
            if (EmptyUtil.isEmpty(rule)) {
                pairHashMap.put(aLong, Pair.of(type, new HashMap<>(8)));
                continue;
            }
            // 匹配规则中的数据列表，一个流水可能匹配到多条规则,取最上面一条(排序靠前的优先匹配)
            DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
            // A rule without entries cannot produce a bill, so the id gets the default empty
            // result.
            if (CollectionUtils.isEmpty(entryentity)) {
                pairHashMap.put(aLong, Pair.of(type, new HashMap<>(8)));
                continue;
            }
            String bill = null;
            boolean isMatch = false;
            // Entries are tried in stored order, and those whose scheme is not "rule" are skipped;
            // the first entry for which matchRuleBill returns a bill wins, and the break stops
            // further matching.
            for (int j = 0; j < entryentity.size(); j++) {
                DynamicObject entryrule = entryentity.get(j);
                if ("rule".equals(entryrule.getString("e_handlescheme"))) {
                    bill = matchRuleBill(entryrule, detailAllDys.get(0), fldProperties);
                } else {
                    continue;
                }
                if (bill != null) {
                    isMatch = true;
                    if (UP_BILL.equals(bill) || DOWN_BILL.equals(bill)) {
                        // 获取基于流水查找单据时的填充信息，同时给出异常提醒
                        pairHashMap.put(aLong, Pair.of(bill, getFillInfo(type, entryrule, detailAllDys.get(0), isThrowErr, result)));
                    } else {
                        pairHashMap.put(aLong, Pair.of(type, getFillInfo(type, entryrule, detailAllDys.get(0), isThrowErr, result)));
                    }
                    fillConvertFields(pairHashMap, aLong, billConFieldConfigs, entryrule);
                    break;
                }
            }
            // Reached when every entry was skipped or rejected by its filter or the account-group
            // check.
            if (!isMatch) {
                pairHashMap.put(aLong, Pair.of(type, new HashMap<>(8)));
            }
        }
        return pairHashMap;
    }

    /**
     * Copies extension values from the matched rule entry into the fill map already stored for
     * this id. Each config row whose billtype equals the entry's bill type names a source property
     * (extendname) and a target key (tarfieldname). The value is copied only when the entry has
     * that property, the value is non-empty and the datatype ordinal maps to a DataTypeEnum, and
     * it is converted to that type. A later config row with the same target key overwrites an
     * earlier one.
     */
    private static void fillConvertFields(Map<Long, Pair<String, Map<String, Object>>> pairHashMap, Long aLong,
                                          DynamicObjectCollection billConFieldConfigs, DynamicObject entryrule) {
        // 规则中需要承载单据的信息
        Pair<String, Map<String, Object>> rulMapPair = pairHashMap.get(aLong);
        Map<String, Object> ruleMap = rulMapPair.getValue();
        String entryRuleBillType = entryrule.getString("e_handlebill");
        billConFieldConfigs.forEach(ruleEntityFieldConfig -> {
            if (ruleEntityFieldConfig.getString("billtype").equals(entryRuleBillType)) {
                String extendName = ruleEntityFieldConfig.getString("extendname");
                String tarFieldName = ruleEntityFieldConfig.getString("tarfieldname");
                int dataType = ruleEntityFieldConfig.getInt("datatype");
                // 直接填充至ruleMap
                if (entryrule.containsProperty(extendName)) {
                    Object value = entryrule.get(extendName);
                    if (EmptyUtil.isNoEmpty(value) && DataTypeEnum.getDataTypeByOrdinal(dataType) != null) {
                        ruleMap.put(tarFieldName, DataTypeEnum.convertValue(DataTypeEnum.getDataTypeByOrdinal(dataType).ordinal, value));
                    }
                }
            }
        });
    }

    /**
     * Returns true only when the detail has a company, an account and a counterparty account
     * number, and that number belongs to an account group. The company's "isunacctgroup" parameter
     * chooses the check: when true, isUnAcctGroup checks groups configured for the account's
     * opening organisation; when false, unAcctGroup checks groups that reference the transaction
     * account itself.
     */
    private static boolean isMatchFcaDefaultRule(DynamicObject dynamicObject) {
        if (EmptyUtil.isEmpty(dynamicObject)) {
            return false;
        }
        Long company = dynamicObject.getLong("company.id");
        Long account = dynamicObject.getLong("accountbank.id");
        String sonAcct = dynamicObject.getString("oppbanknumber");
        if (EmptyUtil.isEmpty(company) || EmptyUtil.isEmpty(account) || EmptyUtil.isEmpty(sonAcct)) {
            return false;
        }
        boolean isUnAcctGroup = getFcaParameterBoolean(company, "isunacctgroup");
        if (isUnAcctGroup) {
            // 未启用账户组时走自动匹配逻辑
            if (isUnAcctGroup(account, sonAcct)) {
                return true;
            }
        } else {
            // 账户组启用的时候
            if (unAcctGroup(account, sonAcct)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the sub-account by its bank account number and takes only the first result when
     * several share it. It then loads, with their entries, every account group whose accountbank
     * is the transaction account, and returns true as soon as one group's entrys contain that
     * sub-account id. Any missing account, sub-account or group returns false.
     */
    private static boolean unAcctGroup(Long acctId, String sonAcct) {
        DynamicObject acct = BusinessDataServiceHelper.loadSingle(acctId, "bd_accountbanks", "createorg");
        if (EmptyUtil.isEmpty(acct)) {
            return false;
        }
        // 子账户标识对应的子账户信息
        DynamicObject[] son = BusinessDataServiceHelper.load("bd_accountbanks", "id",
                new QFilter[]{new QFilter("bankaccountnumber", "=", sonAcct)});
        if (son == null || son.length == 0) {
            return false;
        }

        // 根据流水账户获取账户组的账户和对应的组织关系
        DynamicObject[] acctGroup = BusinessDataServiceHelper.load("fca_acctgroup", "id",
                new QFilter[]{new QFilter("accountbank", "=", acctId)});
        if (acctGroup == null || acctGroup.length == 0) {
            return false;
        }
        List<Long> ids = Arrays.stream(acctGroup).map(dynamicObject -> dynamicObject.getLong("id"))
                .collect(Collectors.toList());
        // The first load returns only ids; this second load fetches the full groups so the entrys
        // collection is available.
        DynamicObject[] acctGroups = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("fca_acctgroup"));
        boolean flag = false;
        for (DynamicObject dynamicObject : acctGroups) {
            //获取账户组的所有子账户
            DynamicObjectCollection sons = dynamicObject.getDynamicObjectCollection("entrys");
            Set<Long> sonIds = sons.stream().map(e -> e.getDynamicObject("bankacct").getLong("id"))
                    .collect(Collectors.toSet());
            if (sonIds.contains(son[0].getLong("id"))) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * 判断流水账户的开户组织存在账户组，且子账户标识对应的账户属于某个账户组
     *
     * @param acctId 上账流水的账户
     * @param sonAcct 下账流水的子账户标识
     */
    private static boolean isUnAcctGroup(Long acctId, String sonAcct) {
        // Three independent lookups must all succeed: at least one group configured for the
        // account's createorg, an account carrying the given number, and at least one group whose
        // entries include that account. Because the lookups are separate, the group that holds the
        // sub-account does not have to be one of the groups found for the organisation.
        DynamicObject acct = BusinessDataServiceHelper.loadSingle(acctId, "bd_accountbanks", "createorg");
        if (EmptyUtil.isEmpty(acct)) {
            return false;
        }
        //流水账户对应的开户组织
        DynamicObject org = acct.getDynamicObject("createorg");
        //账户组配置的组织信息
        DynamicObject[] group = BusinessDataServiceHelper.load("fca_acctgroup", "id",
                new QFilter[]{new QFilter("company", "=", org.getLong("id"))});
        if (group == null || group.length == 0) {
            return false;
        }
        // 子账户标识对应的子账户信息
        DynamicObject[] son = BusinessDataServiceHelper.load("bd_accountbanks", "id",
                new QFilter[]{new QFilter("bankaccountnumber", "=", sonAcct)});
        if (son == null || son.length == 0) {
            return false;
        }
        // 根据子账户和账户组匹配账户的信息
        DynamicObject[] acctGroup = BusinessDataServiceHelper.load("fca_acctgroup", "id",
                new QFilter[]{new QFilter("entrys.bankacct", "=", son[0].getLong("id"))});
        if (acctGroup == null || acctGroup.length == 0) {
            return false;
        }
        return true;
    }

    /**
     * Reads an organisation-level parameter from the cached app parameters. A missing value gives
     * false, a Boolean is used as is, and any other value is true only when it equals the string
     * "true". The caller passes a Long that has already been checked as non-empty, so unboxing it
     * to long is valid there.
     */
    private static boolean getFcaParameterBoolean(long orgId, String key) {
        AppParam appParam = new AppParam();
        appParam.setOrgId(orgId);
        appParam.setViewType("08");
        appParam.setAppId("/WJL3RFSDXE9");
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
        if (value == null) {
            return Boolean.FALSE;
        } else {
            return value instanceof Boolean ? (Boolean)value : "true".equals(value);
        }
    }

    /**
     * 获取基于流水查找单据时的填充信息，同时给出异常提醒
     * @param type 交易类型
     * @param entryRule 匹配的规则行
     * @param detail 交易明细
     * @param isThrowErr 是否抛异常
     * @param result 异常信息
     * @return 返回需要填充到返回结果持有的单据中
     */
    private static Map<String, Object> getFillInfo(String type, DynamicObject entryRule, DynamicObject detail, boolean isThrowErr, OperationResult result) {
        // Builds the map handed back with the matched bill. For receipts it stores the receiving
        // type and payer type and the rule's fixed payer; for payments it stores the payment type
        // and payee type and the fixed receiver. In both cases a counterparty resolved by
        // dealPayerValue replaces the fixed value. Any other type gets only the common keys.
        // e_rulesname is always stored, even when null, while the fund flow item and remark are
        // stored only when non-empty.
        Map<String, Object> ruleMap = new HashMap<>(8);
        // 收款：填充款项类型和收款类型
        if ("rec".equals(type)) {
            String e_payertype = entryRule.getString("e_payertype");
            ruleMap.put("e_receivingtype", entryRule.getDynamicObject("e_receivingtype"));
            ruleMap.put("e_payertype", e_payertype);
            String e_payer = entryRule.getString("e_payer");
            if (!EmptyUtil.isEmpty(e_payer)) {
                ruleMap.put("e_payer", e_payer);
            }
            // 根据过滤条件判断取值
            Object payerValue = dealPayerValue(detail, entryRule, isThrowErr, result);
            if (!EmptyUtil.isEmpty(payerValue)) {
                ruleMap.put("e_payer", payerValue);
            }
        }
        // 付款：填充收款类型和付款类型
        if ("pay".equals(type)) {
            String payeetype = entryRule.getString("e_payeetype");
            ruleMap.put("e_paymenttype", entryRule.getDynamicObject("e_paymenttype"));
            ruleMap.put("e_payeetype", payeetype);
            String e_recer = entryRule.getString("e_recer");
            if (!EmptyUtil.isEmpty(e_recer)) {
                ruleMap.put("e_recer", e_recer);
            }
            // For payments the resolved counterparty is stored under e_recer, replacing the rule's
            // fixed receiver.
            Object payerValue = dealPayerValue(detail, entryRule, isThrowErr, result);
            if (!EmptyUtil.isEmpty(payerValue)) {
                ruleMap.put("e_recer", payerValue);
            }
        }
        String e_rulesname = entryRule.getString("e_rulesname");
        ruleMap.put("e_rulesname", e_rulesname);
        // 流水去匹配的单据也有收支项目字段
        DynamicObject e_fundflowitem = entryRule.getDynamicObject("e_fundflowitem");
        if (!EmptyUtil.isEmpty(e_fundflowitem)) {
            ruleMap.put("e_fundflowitem", entryRule.getDynamicObject("e_fundflowitem"));
        }
        String e_remark = entryRule.getString("e_remark");
        if (!EmptyUtil.isEmpty(e_remark)) {
            ruleMap.put("e_remark", entryRule.getString("e_remark"));
        }
        return ruleMap;
    }

    /**
     * 获取流水明细数据
     */
    private static DynamicObjectCollection getBankDetailDy(Map<String, DynamicProperty> fldProperties,
                                                           QFilter[] filters) {
        // Builds the select list from every property of the transaction detail entity that has a
        // non-blank alias and whose name does not contain "_id". A plain property p is selected as
        // "p". A basedata property p with sub-field f becomes "p.f", and if f is itself basedata
        // with sub-field g, it becomes "p.f.g". Nesting deeper than that is not expanded.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("bei_transdetail_cas");
        List<String> selProps = new ArrayList<>();
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            if (StringUtils.isBlank(property.getAlias())) {
                continue;
            }
            String propName = property.getName();
            if (propName.contains("_id")) {
                continue;
            }
            if (property instanceof BasedataProp) {
                //基础资料取基础资料pk，属性名称取基础资料文本
                BasedataProp bdProp = (BasedataProp) property;
                DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();
                for (IDataEntityProperty prop : bdProperties) {
                    //跳过非文本字段与id字段
                    if (StringUtils.isBlank(prop.getAlias())
                            || prop.getName()
                            .contains("_id")) {
                        continue;
                    }
                    String secPropName = propName + "." + prop.getName();
                    if (prop instanceof BasedataProp) {
                        BasedataProp tProp = (BasedataProp) prop;
                        DataEntityPropertyCollection tProperties = tProp.getComplexType().getProperties();
                        for (IDataEntityProperty tp : tProperties) {
                            if (StringUtils.isBlank(tp.getAlias()) || tp.getName().contains("_id")) {
                                continue;
                            }
                            selProps.add(secPropName + "." + tp.getName());
                        }
                    } else {
                        selProps.add(secPropName);
                    }
                }
            } else {
                selProps.add(propName);
            }
        }
        String selectString = StringUtils.join(selProps.toArray(new Object[selProps.size()]), ",");
        DynamicObjectCollection rows = null;
        // try-with-resources closes the DataSet once its rows have been copied into a plain
        // collection.
        try (DataSet dsn = QueryServiceHelper.queryDataSet(RecPayRuleHelper.class.getName(), "bei_transdetail_cas",
                selectString, filters, null)) {
            rows = ORM.create().toPlainDynamicObjectCollection(dsn);
        }
        // The property map is filled only when rows came back, mapping each selected path to its
        // property on the result type so formulas can read the row by path.
        if (rows != null && !rows.isEmpty() && fldProperties != null) {
            DynamicObjectType dType = rows.getDynamicObjectType();
            for (String prop : selProps) {
                fldProperties.put(prop, dType.getProperty(prop));
            }
        }
        int rowsize = rows == null ? 0 : rows.size();
        LOGGER.info("得到转换后的交易明细数量为: " + rowsize + "");
        return rows;
    }

    /**
     * Returns the entry's bill type when the entry matches the detail row, and null otherwise. The
     * entry's serialized CRCondition is rebuilt into a formula over the transaction detail entity;
     * an absent filter, or one that builds to an empty formula, matches every row. The formula is
     * evaluated with FormulaGetHandle using the property map from getBankDetailDy, and any
     * exception is logged and counted as no match.
     */
    private static String matchRuleBill(DynamicObject entryrule, DynamicObject detailDy, Map<String, DynamicProperty> fldProperties) {
        String bill;
        String filterStr = entryrule.getString("e_datafilter_TAG");
        if (!EmptyUtil.isEmpty(filterStr)) {
            CRCondition filterObj = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
            // 数据过滤
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("bei_transdetail_cas");
            String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
            ISingleTaskContext taskContext = new SingleTaskContext();
            taskContext.setSrcEntityType(mainEntityType);
            if (!"".equals(baseFilterStr)) {
                boolean baseBoolean;
                try {
                    FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle<>(taskContext, baseFilterStr, Boolean.FALSE);
                    // The target is a primitive boolean, so a null formula result would fail while
                    // unboxing, land in the catch and count as no match.
                    baseBoolean = basebillFilterHandle.GetVchFldValue(fldProperties, detailDy, null);
                    if (baseBoolean) {
                        bill = entryrule.getString("e_handlebill");
                    } else {
                        return null;
                    }
                } catch (Exception ee) {
                    LOGGER.info("匹配异常，%s", ee.toString());
                    return null;
                }
            } else {
                bill = entryrule.getString("e_handlebill");
            }
        } else {
            bill = entryrule.getString("e_handlebill");
        }
        // 若匹配到的单据类型是内部单据，需要比对是否是默认分组的匹配规则
        if (bill != null && (UP_BILL.equals(bill)
                || DOWN_BILL.equals(bill))) {
            // Even a filter match is rejected for upbill/downbill unless the counterparty
            // sub-account passes the account-group check.
            if (!isMatchFcaDefaultRule(detailDy)) {
                return null;
            }
        }
        return bill;
    }

    /**
     * 根据交易明细 获取匹配的规则，可以指定交易类型、可以指定按规则和不同的处理单据 来获取规则
     *
     * @return 返回匹配的规则
     */
    private static DynamicObject getMatchingRule(DynamicObject detailAllDys, String type, String dealBizType, boolean isWriteBack) {

        // 找有指定适用的组织数据
        QFilter ruleCommonFilter = getRuleCommonFilter(detailAllDys, type, false, dealBizType, isWriteBack);
        // Rules for the company are tried first; rules with no organisation are searched only when
        // none is found.
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("cas_recpayrule", new QFilter[]{ruleCommonFilter});
        if (EmptyUtil.isEmpty(rule)) {
            // 没有匹配到本组织规则时查找全组织规则
            ruleCommonFilter = getRuleCommonFilter(detailAllDys, type, true, dealBizType, isWriteBack);
            rule = BusinessDataServiceHelper.loadSingle("cas_recpayrule", new QFilter[]{ruleCommonFilter});
        }
        return rule;
    }

    /**
     * Always restricts rules to the given business type and to enabled rules. The handling-scheme
     * condition is added only when isWriteBack is false and the type is not "pay". isFaceAllOrg
     * picks rules for the detail's company when false, or rules whose organisation entry is null
     * when true.
     */
    private static QFilter getRuleCommonFilter(DynamicObject detailDy, String type, Boolean isFaceAllOrg, String dealBizType, Boolean isWriteBack) {
        Object company = detailDy.get("company.id");
        QFilter filter = new QFilter("biztype", "=", type).and(new QFilter("enable", "=", "1"));
        // 剔除付款和回写的情况，按处理方案过滤
        if (!isWriteBack && !"pay".equals(type)) {
            filter.and(new QFilter("entryentity.e_handlescheme", "=", dealBizType));
        }
        // 全组织时查询未指定适用组织的规则，否则按当前组织过滤
        if (!isFaceAllOrg) {
            filter.and(new QFilter("org_entry.u_org", "=", company));
        } else {
            filter.and(QFilter.isNull("org_entry.u_org").or("org_entry.u_org", "=", null));
        }
        return filter;
    }

    /**
     * Same company and all-organisation logic as the five-argument version, but it always requires
     * a "rule" handling scheme, including for payments.
     */
    private static QFilter getRuleCommonFilter(DynamicObject detailDy, String type, Boolean isFaceAllOrg) {
        Object company = detailDy.get("company.id");
        QFilter filter = new QFilter("biztype", "=", type).and(new QFilter("enable", "=", "1"))
                .and(new QFilter("entryentity.e_handlescheme", "=", "rule"));
        // 全组织时查询未指定适用组织的规则，否则按当前组织过滤
        if (!isFaceAllOrg) {
            filter.and(new QFilter("org_entry.u_org", "=", company));
        } else {
            filter.and(QFilter.isNull("org_entry.u_org").or("org_entry.u_org", "=", null));
        }
        return filter;
    }

    /**
     * 数据过滤e_payer中用户配置的过滤条件返回客商
     * 匹配到客商时直接返回客商
     */
    private static Object dealPayerValue(DynamicObject detailDO, DynamicObject entryrule, boolean isThrowErr, OperationResult result) {
        // Runs only when the entry's filter text mentions IsCustomer or IsSupplier; if both
        // appear, the supplier wins. It re-reads company, counterparty name, counterparty account
        // and bill number by the detail's id. It returns the matched base data id, or reports a
        // localised error naming the bill number, counterparty and type through doException and
        // then returns null, unless doException threw.
        String filterStr = entryrule.getString("e_datafilter_TAG");
        if (!EmptyUtil.isEmpty(filterStr) && (filterStr.contains("IsCustomer") || filterStr.contains("IsSupplier"))) {
            String entityName = AsstActTypeEnum.CUSTOMER.getValue();
            String entityNameStr = AsstActTypeEnum.CUSTOMER.getName();
            if (filterStr.contains("IsSupplier")) {
                entityName = AsstActTypeEnum.SUPPLIER.getValue();
                entityNameStr = AsstActTypeEnum.SUPPLIER.getName();
            }
            // 流水数据
            Object pkValue = detailDO.get("id");
            DynamicObject detailDY = QueryServiceHelper.queryOne("bei_transdetail_cas",
                    "company.id,oppunit,oppbanknumber,billno", new QFilter("id", "=", pkValue).toArray());
            String oppunitName = detailDY.getString("oppunit");
            Long companyId = detailDY.getLong("company.id");
            Object dealId = dealCustomerOrSupplier(entityName, detailDY, oppunitName, companyId);
            if (dealId != null) {
                return dealId;
            }
            String errorMsg = String.format(ResManager.loadKDString(
                    "交易明细（编号：%1$s）生单失败，“%2$s”%3$s基础数据不存在。", "RecPayRuleHelper_0", "tmc-bei-business",
                    new Object[0]),
                    detailDY.getString("billno"), oppunitName, entityNameStr);
            doException(detailDO, errorMsg, isThrowErr, result);
        }
        return null;
    }

    /**
     * 通过交易明细维护的对方账号或对方单位名称，对应系统中的客商基础数据
     *
     * @param oppType 对方类型
     * @param detail  明细数据
     */
    private static Object dealCustomerOrSupplier(String oppType, DynamicObject detail, String matchingText, Long orgId) {
        // Base data must be enabled and have status "C". The first pass looks up the counterparty
        // bank account within the detail's company: exactly one hit is returned at once. With
        // several hits, it narrows them by an exact account-name match, then by a case-insensitive
        // match on names normalised with EMPTY_REGEX and SYMBOL_REGEX, and returns a result only
        // when exactly one remains. The second pass matches by name within orgId.
        QFilter baseFilter = new QFilter("enable", "=", "1");
        baseFilter.and("status", "=", "C");
        //先通过流水账户尝试匹配
        if (EmptyUtil.isNoEmpty(detail)) {
            String oppBankNumber = detail.getString("oppbanknumber");
            if (EmptyUtil.isNotEmpty(oppBankNumber)) {
                long companyId = detail.getLong("company.id");
                DynamicObjectCollection customerOrSupplier = BaseDataServiceHelper.queryBaseData(oppType, companyId, new QFilter("entry_bank.bankaccount", "=", oppBankNumber).and(baseFilter), "id,entry_bank.accountname");
                // 获取唯一匹配时返回该客商
                if (EmptyUtil.isNoEmpty(customerOrSupplier) && customerOrSupplier.size() == 1) {
                    return customerOrSupplier.get(0).get("id");
                } else if (EmptyUtil.isNoEmpty(customerOrSupplier) && customerOrSupplier.size() > 1) {
                    // When several accounts match but no counterparty name is present, nothing is
                    // chosen here and the name pass below also does no work.
                    if (EmptyUtil.isNoEmpty(matchingText)) {
                        // 过滤账户名称重复情况后只剩一个
                        List<DynamicObject> filterNameData = customerOrSupplier.stream().filter(s -> matchingText
                                .equals(s.getString("entry_bank.accountname"))).collect(Collectors.toList());
                        if (EmptyUtil.isNoEmpty(filterNameData) && filterNameData.size() == 1) {
                            return filterNameData.get(0).get("id");
                        }
                        //将对方名称转化为通用格式
                        String cleanedString = matchingText.replaceAll(EMPTY_REGEX, "").replaceAll(SYMBOL_REGEX, "");
                        LOGGER.info("kd.tmc.bei.business.helper.RecPayRuleHelper.dealCustomerOrSupplier#cleanedString:{}", cleanedString);
                        // 通过名称

                       List<DynamicObject> nameMatchList= customerOrSupplier.stream().filter(s -> {
                            if(EmptyUtil.isNotEmpty(s.getString("entry_bank.accountname"))){
                                String customerName = s.getString("entry_bank.accountname")
                                        .replaceAll(EMPTY_REGEX, "").replaceAll(SYMBOL_REGEX, "");
                                // For example, " ABC Co., Ltd" and "abc co ltd" both normalise to
                                // "ABCCoLtd"/"abccoltd" and compare equal when case is ignored.
                                return cleanedString.equalsIgnoreCase(customerName);
                            }
                            return false;
                        } ).collect(Collectors.toList());
                       if(EmptyUtil.isNoEmpty(nameMatchList) && nameMatchList.size() == 1){
                           return nameMatchList.get(0).get("id");
                       }
                    }

                }
            }
        }
        // 再通过名称去匹配，提高准确性
        if (EmptyUtil.isNoEmpty(matchingText)) {
            DynamicObjectCollection customerOrSupplier = BaseDataServiceHelper.queryBaseData(oppType, orgId, new QFilter("name", "=", matchingText).and(baseFilter), "id");
            // Two or more exact-name hits return null without trying the normalised comparison,
            // which runs only when there is no hit at all.
            if (customerOrSupplier != null && customerOrSupplier.size() == 1) {
                return customerOrSupplier.get(0).get("id");
            }
            if(EmptyUtil.isEmpty(customerOrSupplier)){
                //判断是否开启智能收付启用简化客商名称清洗
                QFilter qFilter = new QFilter("number", "=", "fi.cas.clean.name");
                qFilter.and("enable","=","1");
                qFilter.and("configvalue","=","true");
                DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config", "id", qFilter.toArray());
                if(config != null){
                    //转换为通用格式
                    String cleanedString = matchingText.replaceAll(EMPTY_REGEX, "").replaceAll(SYMBOL_REGEX, "");
                    LOGGER.info("config#kd.tmc.bei.business.helper.RecPayRuleHelper.dealCustomerOrSupplier#cleanedString:{}", cleanedString);
                    //简化基础信息名称查询（转换通用格式后进行比较）
                    Map<Object, DynamicObject> oppTypeMap = BaseDataServiceHelper.queryBaseDataFromCache(oppType, orgId, baseFilter, "id,name");
                    if(oppTypeMap != null && oppTypeMap.size() > 0){
                        List<DynamicObject> nameMatchList=oppTypeMap.values().stream().filter(s -> {
                            if(EmptyUtil.isNotEmpty(s.getString("name"))){
                                String oppName = s.getString("name")
                                        .replaceAll(EMPTY_REGEX, "").replaceAll(SYMBOL_REGEX, "");
                                return cleanedString.equalsIgnoreCase(oppName);
                            }
                            return false;
                        } ).collect(Collectors.toList());
                        if(EmptyUtil.isNoEmpty(nameMatchList) && nameMatchList.size() == 1){
                            return nameMatchList.get(0).get("id");
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * 判断是否需要抛异常，否则将异常信息记录到操作结果中
     *
     * @param errorStr 异常文本
     */
    private static void doException(DynamicObject detailDO, String errorStr, boolean isThrowErr, OperationResult result) {
        // With isThrowErr the message aborts the caller as a KDBizException; otherwise an
        // error-level entry keyed by the detail's primary key is added to result, which must then
        // be non-null.
        LOGGER.info("RecPayRuleHelper.doException");
        if (isThrowErr) {
            throw new KDBizException(errorStr);
        } else {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setLevel(ErrorLevel.Error);
            operateErrorInfo.setPkValue(detailDO.getPkValue());
            operateErrorInfo.setMessage(errorStr);
            result.addErrorInfo(operateErrorInfo);
        }
    }

}
