/*
 * Links bank transaction details to business bills that share their bank check flag, amount,
 * account and currency, and queues each link for automatic matching. process loads candidate
 * payment, agent-pay, down-transfer, up-transfer, payment-instruction and receipt bills once per
 * batch through getBills. It then passes each eligible detail to dealDetailDataByCasBills, which
 * adds at most one AutoMatchInfoParam to the shared tAutoMatchInfoList. afterProcess reads that
 * list to run the auto-match service and write its log, so it depends on process having filled the
 * list first. When the run comes from a download, process also assigns check flags, marks details
 * as accounted through fillFieldValMap and updateReceivedType, sets rule names, and saves the
 * details.
 */
package kd.tmc.bei.business.opservice.detail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.tmc.bei.util.MatchResultBean;
import kd.sdk.tmc.bei.util.RecPayRuleMatchUtil;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.CasFlowConfirmLogHelper;
import kd.tmc.bei.business.service.factory.AutoMatchServiceFactory;
import kd.tmc.bei.common.enums.FlowOperateTypeEnum;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.helper.AmountHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.MatchBizTypeEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.GenBankcheckCode;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 交易明细智能查账处理类
 **/
public class TransDetailMatchBillService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(TransDetailMatchBillService.class);

    /**
     * Joins field values into composite string keys in updateReceivedType. The bill-side key and
     * the detail-side key both use this separator, so two keys are equal only when every part
     * matches in the same order.
     */
    private static final String SEPARATOR = "_";
    /**
     * Gets one entry for each detail that found a bill in dealDetailDataByCasBills. It is filled
     * during process and consumed in afterProcess, so it carries state between the two calls on
     * this service instance. In the download branch it also keeps details that are already queued
     * out of rule-name matching.
     */
    List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(10);

    /**
     * Lists the fields loaded onto each detail before process runs. Every detail field read by the
     * matching, flagging and received-type logic below must appear here, or it will not be
     * available on the entity.
     */
    @Override
    public List<String> getSelector(){
        // 26 is only an initial capacity; the list grows as the helper's match fields are added.
        List<String> lst = new ArrayList<>(26);
        lst.add("bankcheckflag");
        lst.add("recedbillnumber");
        lst.add("recedbilltype");
        lst.add("bizdate");
        lst.add("detailid");
        lst.add("debitamount");
        lst.add("creditamount");
        lst.add("receredway");
        lst.add("receredtype");
        lst.add("iskdretflag");
        lst.add("rulename");
        lst.add("accountbank.id");
        lst.add("accountbank");
        lst.add("currency");
        lst.add("isdowntobankstate");
        lst.add("receredtype");
        lst.add("company");
        lst.add("oppbanknumber");
        lst.add("oppunit");
        // 需要自动匹配字段加载：自动匹配规则涉及的交易明细字段
        lst.addAll(AutoMatchHelper.getMatchFieldKeys());
        return lst;
    }

    /**
     * Splits into two paths. Downloaded details get flags, are linked to bills, get received types
     * and rule names, and are saved here. Details from the list or internal-finance side are only
     * linked to bills, with no save in this method.
     */
    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        //保存下载回来的参数(交易明细对账编码)
        Map<String,String> detailBankCheckFlagMap = new HashMap<>(1);
        // Any non-null value under "fromDownload" selects the download path; the value itself is
        // never inspected.
        boolean isFromDownLoad = false;
        if(this.getOperationVariable().containsKey("fromDownload") && null != this.getOperationVariable().get("fromDownload")){
            isFromDownLoad = true;
            String detailBankCheckFlagMapJsonStr = (String)this.getOperationVariable().get("detailBankCheckFlagMap");
            if(StringUtils.isNotEmpty(detailBankCheckFlagMapJsonStr)){
                // The map is keyed by detail id with the downloaded check flag as value, and it is
                // read with detailid further down. If the variable is missing or empty, the map
                // stays empty and no detail receives a downloaded flag.
                detailBankCheckFlagMap = SerializationUtils.fromJsonString(detailBankCheckFlagMapJsonStr,Map.class);
            }
        }
        logger.info("process isFromDownLoad is that:"+ isFromDownLoad);
        // Union of the downloaded flags and the non-empty flags already on the details. It limits
        // the bill queries to bills that could match at least one flag in this batch.
        Set<String> bankCheckFlagSet = new HashSet<>(detailBankCheckFlagMap.size() + dynamicObjects.length);
        bankCheckFlagSet.addAll(detailBankCheckFlagMap.values());
        bankCheckFlagSet.addAll(Arrays.stream(dynamicObjects)
                .map(o -> o.getString("bankcheckflag"))
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toSet()));
        //账户用于查询。
        Set<Object> accountIdSet = Arrays.stream(dynamicObjects)
                .map(d -> {
                    // accountbank may hold a raw Long id or a loaded base-data object; both are
                    // reduced to the id. Any other value leaves 0, which then goes through the
                    // isNoEmpty filter.
                    Long aId = 0L;
                    if(d.get("accountbank") instanceof Long){
                        aId = d.getLong("accountbank");
                    }else if(d.get("accountbank") instanceof DynamicObject){
                        aId = d.getDynamicObject("accountbank").getLong("id");
                    }
                    return aId;
                })
                .filter(EmptyUtil::isNoEmpty)
                .collect(Collectors.toSet());
        // Each getBills call runs one load for a single bill type, so the six candidate sets are
        // fetched once per batch. All per-detail matching then searches these arrays in memory.
        DynamicObject[] payBillArr = this.getBills(MatchBizTypeEnum.PAY, bankCheckFlagSet, accountIdSet);
        if(null != payBillArr) {
            logger.info("process payBillArr size is:"+ payBillArr.length);
        }

        DynamicObject[] agentBillArr = this.getBills(MatchBizTypeEnum.AGENTPAY, bankCheckFlagSet, accountIdSet);
        if(null != agentBillArr) {
            logger.info("process agentBillArr size is that:"+ agentBillArr.length);
        }

        DynamicObject[] transDownBillArr = this.getBills(MatchBizTypeEnum.TRANSDOWN, bankCheckFlagSet, accountIdSet);
        if(null != transDownBillArr) {
            logger.info("process transdownBillArr size is that:"+ transDownBillArr.length);
        }

        DynamicObject[] transHandleBillArr = this.getBills(MatchBizTypeEnum.TRANSHANDLE, bankCheckFlagSet, accountIdSet);
        if(null != transHandleBillArr) {
            logger.info("process transhandleBillArr size is that:"+ transHandleBillArr.length);
        }

        DynamicObject[] recBillArr = this.getBills(MatchBizTypeEnum.REC, bankCheckFlagSet, accountIdSet);
        if(null != recBillArr) {
            logger.info("process recBillArr size is:"+ recBillArr.length);
        }

        DynamicObject[] transUpBillArr = this.getBills(MatchBizTypeEnum.TRANSUP, bankCheckFlagSet, accountIdSet);
        if(null != transUpBillArr) {
            logger.info("process transupBillArr size is that:"+ transUpBillArr.length);
        }

        // One global id per process call, stamped on every AutoMatchInfoParam created in this
        // batch so the whole batch shares a single batch number.
        String opNumber = DB.genGlobalLongId()+ ""; // 批次号
        // 下载回来的明细与内部金融或者列表侧的明细分开处理
        if(isFromDownLoad){
            // "update" marks the reclassification run named in the skip comment below. Any other
            // value, or none, is treated as a first-time download.
            String operationType =  (String)this.getOperationVariable().get("operationType");
            logger.info("process operationType is:{}",operationType);
            Set<String> matchBizDetailIds = new HashSet<>(1);
            Set<String> matchRuleDetailIds = new HashSet<>(1);
            // Only update runs read the two id sets. matchBizDetailIds lets a detail that already
            // has a linked bill number be linked again, and matchRuleDetailIds forces rule-name
            // matching for the listed details. Outside update runs both sets stay empty.
            if(Objects.equals(operationType,"update")){
                String matchBizDetailIdsStr = (String)this.getOperationVariable().get("matchBizDetailIds");
                if(StringUtils.isNotEmpty(matchBizDetailIdsStr)){
                    matchBizDetailIds = SerializationUtils.fromJsonString(matchBizDetailIdsStr,Set.class);
                }
                String matchRuleDetailIdsStr = (String)this.getOperationVariable().get("matchRuleDetailIds");
                if(StringUtils.isNotEmpty(matchRuleDetailIdsStr)){
                    matchRuleDetailIds = SerializationUtils.fromJsonString(matchRuleDetailIdsStr,Set.class);
                }
            }
            // Gathers, across all details, the distinct values of each field that the two bulk
            // queries in updateReceivedType use as IN filters. It is filled by fillFieldValMap.
            Map<String, Set<Object>> fieldValMap = new HashMap<>(16);
            // 下载场景也处理下收/付,交易明细关联的数据
            for (DynamicObject info : dynamicObjects) {
                logger.info("TransDetailMatchBillService,params:{}", info.getString("billno"));
                String detailId = info.getString("detailid");
                // 重分类阶段跳过已有关联单据编号且不在待查账集合中的明细
                if(Objects.equals(operationType,"update") && !matchBizDetailIds.contains(detailId)
                && StringUtils.isNotEmpty(info.getString("recedbillnumber"))){
                    // A skipped detail adds nothing to fieldValMap. It is still checked in
                    // updateReceivedType, but only against bills found for the other details'
                    // values.
                    continue;
                }

                String billNo = info.getString("billno");
                // A downloaded flag overrides the detail's own flag, and only then is the detail
                // linked to bills. Without one, the detail is not linked in the download path; the
                // else branch only makes sure it has some flag.
                String bankCheckFlagStr = detailBankCheckFlagMap.get(detailId);
                if(StringUtils.isNotEmpty(bankCheckFlagStr)){
                    logger.info("交易明细编码：{},下载回来的对账标识码为：{}",billNo,bankCheckFlagStr);
                    //如果明细存在和下载进来的数据一致则回填数据到下载进来的中
                    info.set("iskdretflag","1");
                    info.set("bankcheckflag", bankCheckFlagStr);
                    //处理收付关联逻辑
                    dealDetailDataByCasBills(payBillArr, agentBillArr, recBillArr,
                            transDownBillArr, transHandleBillArr,transUpBillArr, info, opNumber);
                }else {
                    String bankCheckFlag = info.getString("bankcheckflag");
                    logger.info("交易明细编码:{},对账标识码：{}",billNo, bankCheckFlag);
                    if(StringUtils.isEmpty(bankCheckFlag)){
                        // A new code is generated only when the detail has none, so an existing
                        // flag is never replaced here.
                        String genCode = GenBankcheckCode.genCode();
                        logger.info("交易明细编码:{},自己生成的对账标识码为：{}"+ genCode, billNo,genCode);
                        info.set("bankcheckflag", genCode);
                    }
                }
                // 收集相关字段值
                fillFieldValMap(info, fieldValMap);
            }

            // 更新收入类型(已记账/未记账)
            updateReceivedType(dynamicObjects, fieldValMap);

            // 更新交易明细规则名称：未记账、未自动匹配且非重分类的明细，或重分类指定的明细
            Map<Object, String> matchMap = null;
            // Primary keys of details already queued for auto matching. The filter below uses them
            // so a detail is not also given a rule name.
            List<Long> matchIds = tAutoMatchInfoList.stream().map(AutoMatchInfoParam::getTransDetailId).collect(Collectors.toList());
            Set<String> finalMatchRuleDetailIds = matchRuleDetailIds;
            // Because && binds tighter than ||, the condition reads (not accounted AND not queued
            // AND not an update run) OR detailid listed in matchRuleDetailIds. In an update run,
            // therefore, only the listed details are sent. In a normal download, a listed detail
            // is sent even if it is accounted, for example. distinct removes repeated keys.
            Object[] ids = Arrays.stream(dynamicObjects).filter(o -> !o.getString("receredtype").equals(ReceredtypeEnum.ACCOUNTED.getValue()) && !matchIds.contains(o.getLong("id")) && !Objects.equals(operationType,"update") || finalMatchRuleDetailIds.contains(o.getString("detailid"))).map(DataEntityBase::getPkValue).distinct().toArray();
            if (ids.length != 0) {
                // The null check covers a util call that returns no list; in that case matchMap
                // stays null and no rule names change.
                List<MatchResultBean> matchResultBeanList = RecPayRuleMatchUtil.match(ids);
                if (matchResultBeanList != null) {
                    // 重复规则id,只取第一个
                    matchMap = matchResultBeanList.stream().collect(Collectors.toMap(MatchResultBean::getId, MatchResultBean::getNewRuleName, (a,b)->a));
                }
            }
            // Only details whose key appears in the result get a new rulename; all others keep
            // their current value.
            if(matchMap != null) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    if (matchMap.containsKey(dynamicObject.getPkValue())) {
                        dynamicObject.set("rulename", matchMap.get(dynamicObject.getPkValue()));
                    }
                }
            }
            // Persists everything set in this branch: flags, iskdretflag, receredtype,
            // isdowntobankstate and rulename. The non-download branch saves nothing here.
            TmcDataServiceHelper.save(dynamicObjects);
        }else{
            //内部金融或者列表侧处理后的交易明细的集合newDetailSet数量
            logger.info("内部金融或者列表侧处理后的交易明细的集合newDetailSet数量为{}",dynamicObjects.length);
            //处理收付关联逻辑
            for (DynamicObject info : dynamicObjects) {
                // Matching is keyed on the check flag, so details without one cannot be linked and
                // are skipped.
                String bankCheckFlagStr = info.getString("bankcheckflag");
                logger.info("交易明细编码:{},内部金融或者列表侧进来的对账标识码为：{}",info.getString("billno"),bankCheckFlagStr);
                if(StringUtils.isEmpty(bankCheckFlagStr)){
                    continue;
                }
                // 已有关联单据编号的明细不再处理
                if (StringUtils.isNotEmpty(info.getString("recedbillnumber"))) {
                    continue;
                }
                // Only details that have a flag and no linked bill number reach the matcher. A
                // detail that finds a bill adds one entry to tAutoMatchInfoList.
                dealDetailDataByCasBills(payBillArr, agentBillArr, recBillArr,
                        transDownBillArr, transHandleBillArr,transUpBillArr, info, opNumber);
            }
        }
    }


    /**
     * 执行自动匹配并保存日志
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // The base class hook runs first. Auto matching and its log follow only if process queued
        // at least one link, so a batch with no links triggers neither call.
        super.afterProcess(dataEntities);
        if (! tAutoMatchInfoList.isEmpty()){
            // Every queued link from both directions is sent in one call with the BEIPAY receive
            // way. The log call then records the same list against all processed details.
            AutoMatchServiceFactory.getAutoMatchService().execute(tAutoMatchInfoList, ReceredWayEnum.BEIPAY.getValue(),null,true,null);
            // 保存自动匹配日志
            CasFlowConfirmLogHelper.saveAutoMatchLog(Arrays.asList(dataEntities),tAutoMatchInfoList,FlowOperateTypeEnum.BEIPAY.getValue());
        }
    }


    /**
     * Builds and runs one load for a single bill type: the account-scoped bill filter, combined
     * with a check-flag filter limited to the batch's flags.
     */
    private DynamicObject[] getBills(MatchBizTypeEnum tMatchBizType,Set<String> bankcheckflagSet,Set<Object> accountIdSet){
        String tBillEntityKey = this.getBillEntityKey(tMatchBizType);
        // Bill types without an entity key give an empty array, so callers can stream the result
        // without a null check.
        if(tBillEntityKey == null){
            return new DynamicObject[]{};
        }
        QFilter billFilter = AutoMatchHelper.getBillFilter(tMatchBizType, true, accountIdSet,null);
        // The helper's base flag filter, if there is one, is ANDed with the set-restricted flag
        // filter. If there is none, the set-restricted filter is used on its own.
        QFilter bankcheckflagFilter = AutoMatchHelper.getBankCheckFlagFilter(tMatchBizType, false);
        if(bankcheckflagFilter != null){
            bankcheckflagFilter.and(AutoMatchHelper.getBankCheckFlagFilter(tMatchBizType,bankcheckflagSet));
        }else{
            bankcheckflagFilter = AutoMatchHelper.getBankCheckFlagFilter(tMatchBizType,bankcheckflagSet);
        }

        // The load combines the fixed per-entity fields with the helper's match fields for that
        // entity, so both matching here and later auto matching find their fields populated.
        String billMatchField = String.join(",", AutoMatchHelper.getBillFieldList(tBillEntityKey));
        String billField = this.getBillField(tBillEntityKey);
        DynamicObject[] letterArr = BusinessDataServiceHelper.load(tBillEntityKey,String.join(",",billField,billMatchField), new QFilter[]{billFilter,bankcheckflagFilter});
        return letterArr;
    }

    /**
     * Returns the fields each matching predicate in this class reads for that entity. For example,
     * cas_paybill must carry bankcheckentity.ebankcheckflag, actpayamt, dpcurrency and
     * payeracctbank for the pay-bill lambda. Entries (entry, entrys) are included where matching
     * happens per row. Other keys fall back to every property name of the entity type.
     */
    private String getBillField(String tBillEntityKey) {
        if ("cas_paybill".equals(tBillEntityKey)) {
            return "id,billno,billtype,acttradedate,bankcheckflag,actpayamt,paydate,dpcurrency,payeracctbank,bankcheckentity.ebankcheckflag";
        } else if ("cas_agentpaybill".equals(tBillEntityKey)) {
            return "id,billno,billtype,acttradedate,bankcheckflag,payamount,paytime,dpcurrency,payeracctbank,entry,entry.e_bankcheckflag,entry.e_encryptamount,entry.e_paytime,bankcheckentity.ebankcheckflag";
        } else if ("fca_transdownbill".equals(tBillEntityKey)) {
            return "id,billno,currency,accountbank,entrys.transamt,entrys.bankcheckflag";
        } else if ("ifm_transhandlebill".equals(tBillEntityKey)) {
            return "id,billno,currency,agentpayeraccount,actpayamt,beibankcheckflag";
        } else if ("cas_recbill".equals(tBillEntityKey)) {
            return "id,billno,currency,acttradedate,bankcheckflag,payeedate,actrecamt,accountbank,bankcheckentity.ebankcheckflag";
        } else if ("fca_transupbill".equals(tBillEntityKey)) {
            return "id,billno,currency,accountbank,entrys.transamt,entrys.bankcheckflag";
        } else {
            return (String)EntityMetadataCache.getDataEntityType(tBillEntityKey).getProperties().stream().map(IMetadata::getName).collect(Collectors.joining(","));
        }
    }

    /**
     * Maps each supported match type to the entity it loads from. Any other type gives null, which
     * makes getBills return an empty array.
     */
    private String getBillEntityKey(MatchBizTypeEnum tMatchBizType){
        //支付单
        if(MatchBizTypeEnum.PAY == tMatchBizType){
            return "cas_paybill";
        }//代付单
        else if(MatchBizTypeEnum.AGENTPAY == tMatchBizType){
            return "cas_agentpaybill";
        }//下驱回单
        else if(MatchBizTypeEnum.TRANSDOWN == tMatchBizType){
            return "fca_transdownbill";
        }//支付指令
        else if (MatchBizTypeEnum.TRANSHANDLE == tMatchBizType){
            return "ifm_transhandlebill";
        }//收款单
        else if (MatchBizTypeEnum.REC == tMatchBizType){
            return "cas_recbill";
        }//上驱回单
        else if (MatchBizTypeEnum.TRANSUP == tMatchBizType){
            return "fca_transupbill";
        }
        return null;
    }

    /**
     * Applies a fixed priority and adds at most one link per call. On the debit side the order is
     * down-transfer, then pay bill, then payment instruction, then agent pay; on the credit side
     * it is up-transfer, then receipt. Each search takes the first bill found. The credit side is
     * also tried when the debit side found nothing, unless the debit side returned early.
     */
    private void dealDetailDataByCasBills(DynamicObject[] payBillArr, DynamicObject[] agentBillArr,
                                          DynamicObject[] recBillArr, DynamicObject[] transDownBillArr,
                                          DynamicObject[] transHandleBillArr, DynamicObject[] transUpBillArr, DynamicObject info, String opNumber){
        String bankCheckFlagStr = info.getString("bankcheckflag");
        Object accountbank = info.get("accountbank");
        // Same unwrapping as getBaseDataId, but it defaults to 0 instead of null so the longValue
        // comparisons below never unbox null.
        long aId = 0L;
        if(accountbank instanceof Long){
            aId = (Long)accountbank;
        }else if(accountbank instanceof DynamicObject){
            aId = ((DynamicObject)accountbank).getLong("id");
        }
        Long accountbankId = aId;

        // The accountbank variable is reused here to unwrap the currency the same way.
        accountbank = info.get("currency");
        aId = 0L;
        if(accountbank instanceof Long){
            aId = (Long)accountbank;
        }else if(accountbank instanceof DynamicObject){
            aId = ((DynamicObject)accountbank).getLong("id");
        }
        Long currencyId = aId;

        logger.info("bankcheckflag:"+bankCheckFlagStr+",accountbankId:"+accountbankId+",currencyId:"+currencyId);

        // A positive debit amount is treated as an outgoing payment, with direction "pay".
        if(info.getBigDecimal("debitamount").compareTo(Constants.ZERO)>0) {
            String direction = "pay"; // 支付还是收款标识
            BigDecimal amount = info.getBigDecimal("debitamount");
            //知识点：优先级：下驱回单 》 支付单、支付指令 》代付
            //如果下驱回单存在对应的数据的话则直接生成自动匹配信息,不用继续执行后续循环
            //获取下驱回单
            DynamicObject transDownBill = getTransDownData(transDownBillArr, bankCheckFlagStr, amount, accountbankId, currencyId);
            // Once a down-transfer bill matches on its header, the method returns even before an
            // entry link is added, so lower-priority bills are never tried. getTransDownEntryData
            // applies the same entry test that selected the bill, so in practice the entry is
            // found.
            if (transDownBill != null) {
                DynamicObject transDownEntryBill = getTransDownEntryData(transDownBill, bankCheckFlagStr, amount);
                if(transDownEntryBill != null){
                    // Links this detail to the down-transfer bill and the exact entry row that
                    // carried the flag and amount. The rest of the record carries the detail's
                    // currency, amount, flag, bizdate, the batch number and the direction.
                    tAutoMatchInfoList.add(new AutoMatchInfoParam("bei_intelpay", info.getString("billno"),
                            info.getLong("id"), "fca_transdownbill", transDownBill.getString("billno"),
                            transDownBill.getLong("id"), transDownEntryBill.getLong("id"), info.getLong("currency.id"),
                            null, amount, info.getString("bankcheckflag"), info.getDate("bizdate"), opNumber, direction));
                }
                //此时存在下驱的数据则跳过执行后续循环
                return;
            }
            //如果支付单存在对应的数据直接取数据并给到自动匹配去执行智能查账
            //获取支付单的数据
            DynamicObject payBillDO = (DynamicObject)Arrays.stream(payBillArr).filter((o) -> {
               DynamicObjectCollection bankCheckFlagEntity = o.getDynamicObjectCollection("bankcheckentity");
               boolean bankCheckFlagMatch = Boolean.FALSE;
               if(bankCheckFlagEntity != null && !bankCheckFlagEntity.isEmpty()){
                   bankCheckFlagMatch = bankCheckFlagEntity.stream().anyMatch(r -> bankCheckFlagStr.equals(r.getString("ebankcheckflag")));
               }
               return bankCheckFlagMatch && amount.compareTo(o.getBigDecimal("actpayamt")) == 0 && currencyId.longValue() == o.getLong("dpcurrency.id") && accountbankId.longValue() == o.getLong("payeracctbank.id");
            }).findFirst().orElse(null);
            //支付单的内容
            if (payBillDO != null) {
                tAutoMatchInfoList.add(new AutoMatchInfoParam("bei_intelpay", info.getString("billno"),
                        info.getLong("id"), "cas_paybill", payBillDO.getString("billno"),
                        payBillDO.getLong("id"), null,
                        info.getLong("currency.id"), null, amount, info.getString("bankcheckflag"), info.getDate("bizdate"), opNumber, direction));
                return;
            }
            //业务侧匹配付款指令
            DynamicObject tTransHandleBill = this.getTransHandleData(transHandleBillArr, bankCheckFlagStr, amount, accountbankId, currencyId);
            //支付指令的数据匹配到对应的数据(一个对账标识码匹配到一个支付指令单)
            if (tTransHandleBill != null) {
                tAutoMatchInfoList.add(new AutoMatchInfoParam("bei_intelpay", info.getString("billno"),
                        info.getLong("id"), "ifm_transhandlebill", tTransHandleBill.getString("billno"),
                        tTransHandleBill.getLong("id"), null,
                        info.getLong("currency.id"), null, amount, info.getString("bankcheckflag"), info.getDate("bizdate"), opNumber, direction));

                return;
            }
            //代付单的内容(一个对账标识码匹配到一个代付单)
            String encodeAmountStr = AmountHelper.encodeAmount(amount);//对明细的交易金额进行加密
            //获取代付单
            DynamicObject agentPayBill = this.getAgentData(agentBillArr, bankCheckFlagStr, encodeAmountStr, accountbankId, currencyId);
            // Unlike the down-transfer case, there is no early return when the bill is found, so a
            // miss here lets the credit-side check run.
            if (agentPayBill != null) {
                DynamicObject agentPayBillEntry = getAgentEntryData(agentPayBill, bankCheckFlagStr, encodeAmountStr);
                if(agentPayBillEntry != null) {
                    tAutoMatchInfoList.add(new AutoMatchInfoParam("bei_intelpay", info.getString("billno"),
                            info.getLong("id"), "cas_agentpaybill", agentPayBill.getString("billno"),
                            agentPayBill.getLong("id"), agentPayBillEntry.getLong("id"),
                            info.getLong("currency.id"), null, amount, info.getString("bankcheckflag"), info.getDate("bizdate"), opNumber, direction));
                    return;
                }
            }
        }
        // A positive credit amount is treated as an incoming receipt. This is reached when the
        // debit was not positive, or when the debit search found nothing without returning early.
        if(info.getBigDecimal("creditamount").compareTo(BigDecimal.ZERO)>0){
            //知识点：判断收款单和上驱回单的优先级
            String direction = "rec"; // 支付还是收款标识
            BigDecimal amount = info.getBigDecimal("creditamount");
            // 先获取上驱回单
            DynamicObject transUpBill = getTransUpData(transUpBillArr, bankCheckFlagStr, amount, accountbankId, currencyId);
            //如果上驱回单存在则直接走上驱回单
            if(transUpBill != null){
                DynamicObject transUpBillEntry = getTransUpEntryData(transUpBill, bankCheckFlagStr, amount);
                if(transUpBillEntry != null) {
                    //上驱的内容
                    tAutoMatchInfoList.add(new AutoMatchInfoParam("bei_intelrec", info.getString("billno"),
                            info.getLong("id"), "fca_transupbill", transUpBill.getString("billno"),
                            transUpBill.getLong("id"), transUpBillEntry.getLong("id"),
                            info.getLong("currency.id"), null, amount, info.getString("bankcheckflag"), info.getDate("bizdate"), opNumber, direction));
                }
                //上驱存在内容，直接跳过下面的循环
                return;
            }
            //收款单的内容
            Arrays.stream(recBillArr).filter((o) -> {
                DynamicObjectCollection bankCheckFlagEntity = o.getDynamicObjectCollection("bankcheckentity");
                boolean bankCheckFlagMatch = Boolean.FALSE;
                if(bankCheckFlagEntity != null && !bankCheckFlagEntity.isEmpty()){
                    bankCheckFlagMatch = bankCheckFlagEntity.stream().anyMatch(r -> bankCheckFlagStr.equals(r.getString("ebankcheckflag")));
                }
                return bankCheckFlagMatch && amount.compareTo(o.getBigDecimal("actrecamt")) == 0 && currencyId.longValue() == o.getLong("currency.id") && accountbankId.longValue() == o.getLong("accountbank.id");
            }).findFirst().ifPresent(recBillDo -> {
                tAutoMatchInfoList.add(new AutoMatchInfoParam("bei_intelrec", info.getString("billno"),
                        info.getLong("id"), "cas_recbill", recBillDo.getString("billno"),
                        recBillDo.getLong("id"), null,
                        info.getLong("currency.id"), null, amount, info.getString("bankcheckflag"), info.getDate("bizdate"), opNumber, direction));
            });

        }

    }

    /**
     * Finds the first agent-pay bill whose payer account and currency equal the detail's and which
     * has an entry row with the same flag and encoded amount.
     */
    private DynamicObject getAgentData(DynamicObject[] agentBillArr, String bankCheckFlagStr,
                                       String encodeAmountStr, Long accountbankId, Long currencyId) {
        return (DynamicObject)Arrays.stream(agentBillArr)
                .filter(agentBill -> {
                    return accountbankId.longValue() == agentBill.getLong("payeracctbank.id") &&
                            currencyId.longValue() == agentBill.getLong("dpcurrency.id") &&
                            agentBill.getDynamicObjectCollection("entry").stream().anyMatch(entry -> {
                                return bankCheckFlagStr.equals(entry.getString("e_bankcheckflag")) && encodeAmountStr.equals(entry.getString("e_encryptamount"));
                            });
                }).findFirst().orElse(null);
    }
    /**
     * Uses the entry predicate from getAgentData, so for a bill returned by that method it always
     * finds a row.
     */
    private DynamicObject getAgentEntryData(DynamicObject agentBill,String bankCheckFlagStr,String encodeAmountStr){
       return (DynamicObject)agentBill.getDynamicObjectCollection("entry").stream().filter(entry ->{
            return bankCheckFlagStr.equals(entry.getString("e_bankcheckflag")) && encodeAmountStr.equals(entry.getString("e_encryptamount"));
        }).findFirst().orElse(null);
    }

    //上驱
    private DynamicObject getTransUpData(DynamicObject[] tBillArr, String bankCheckFlagStr,
                                       BigDecimal amount, Long accountbankId, Long currencyId){
        return (DynamicObject)Arrays.stream(tBillArr)
                .filter(tBill -> {
                    return accountbankId.longValue() == tBill.getLong("accountbank.id") &&
                            currencyId.longValue() == tBill.getLong("currency.id") &&
                            tBill.getDynamicObjectCollection("entrys").stream().anyMatch(entry -> {
                                return bankCheckFlagStr.equals(entry.getString("bankcheckflag")) && amount.compareTo(entry.getBigDecimal("transamt")) == 0;
                            });
                }).findFirst().orElse(null);
    }
    /**
     * Repeats the entry test from getTransUpData, so it finds a row for any bill that method
     * returned.
     */
    private DynamicObject getTransUpEntryData(DynamicObject transUpBill,String bankCheckFlagStr,BigDecimal amount){
        return (DynamicObject)transUpBill.getDynamicObjectCollection("entrys").stream().filter(entry -> {
            return bankCheckFlagStr.equals(entry.getString("bankcheckflag")) && amount.compareTo(entry.getBigDecimal("transamt")) == 0;
        }).findFirst().orElse(null);
    }


    /**
     * Same test as getTransUpData, applied to the down-transfer candidates.
     */
    private DynamicObject getTransDownData(DynamicObject[] tBillArr, String bankCheckFlagStr,
                                         BigDecimal amount, Long accountbankId, Long currencyId){
        return (DynamicObject)Arrays.stream(tBillArr)
                .filter(tBill -> {
                    return  accountbankId.longValue() == tBill.getLong("accountbank.id") &&
                            currencyId.longValue() == tBill.getLong("currency.id") &&
                            tBill.getDynamicObjectCollection("entrys").stream().anyMatch(entry -> {
                                return bankCheckFlagStr.equals(entry.getString("bankcheckflag")) && amount.compareTo(entry.getBigDecimal("transamt")) == 0;
                            });
                }).findFirst().orElse(null);
    }
    /**
     * Repeats the entry test from getTransDownData, so it finds a row for any bill that method
     * returned.
     */
    private DynamicObject getTransDownEntryData(DynamicObject transDownBill,String bankCheckFlagStr,BigDecimal amount){
        return (DynamicObject)transDownBill.getDynamicObjectCollection("entrys").stream().filter(entry ->
                bankCheckFlagStr.equals(entry.getString("bankcheckflag")) && amount.compareTo(entry.getBigDecimal("transamt")) == 0
            ).findFirst().orElse(null);
    }

    /**
     * Checks only header fields, because payment instructions are matched without entry rows.
     */
    private DynamicObject getTransHandleData(DynamicObject[] tBillArr, String bankCheckFlagStr,
                                           BigDecimal amount, Long accountbankId, Long currencyId){
        return (DynamicObject)Arrays.stream(tBillArr)
                .filter(tBill -> {
                    return  accountbankId.longValue() == tBill.getLong("agentpayeraccount.id") &&
                            currencyId.longValue() == tBill.getLong("currency.id") &&
                            bankCheckFlagStr.equals(tBill.getString("beibankcheckflag")) &&
                            amount.compareTo(tBill.getBigDecimal("actpayamt")) == 0;
                }).findFirst().orElse(null);
    }



    /**
     * Adds one detail's values to the query sets used by updateReceivedType. Details without a
     * company contribute nothing. A zero debit feeds the payment-instruction query; a non-zero or
     * null debit feeds the pay-bill query, but only when is_book_inner is true for the company.
     */
    private void fillFieldValMap(DynamicObject detail, Map<String, Set<Object>> fieldValMap) {
        // 公司单独处理
        Long companyId = getBaseDataId(detail, "company");
        if (companyId == null) {
            return;
        }

        // 借方金额为0时，根据系统参数判断是否收集付款指令查询条件
        BigDecimal debitAmount = detail.getBigDecimal("debitamount");
        if (debitAmount != null && debitAmount.compareTo(BigDecimal.ZERO) == 0) {
            // isIfm is false only when is_book_ifm is true and cs1047 is false. For example,
            // is_book_ifm=true and cs1047=false returns here, and the zero-debit detail adds
            // nothing.
            boolean isBookifm = getParameterBoolean(companyId, "is_book_ifm");
            boolean cs1047 = getParameterBoolean(companyId, "cs1047");
            boolean isIfm = !isBookifm || cs1047;
            if (!isIfm) {
                return;
            }
        }

        if (debitAmount != null && debitAmount.compareTo(BigDecimal.ZERO) == 0) {
            Long currencyId = getBaseDataId(detail, "currency");
            if (currencyId != null) {
                Set<Object> currencyIds = fieldValMap.computeIfAbsent("currency",
                        k -> new HashSet<>());
                currencyIds.add(currencyId);
            }

            Set<Object> creditAmounts = fieldValMap.computeIfAbsent("creditamount",
                    k -> new HashSet<>());
            // creditamount and oppbanknumber are added even when null, so a null value can end up
            // inside the IN sets.
            creditAmounts.add(detail.getBigDecimal("creditamount"));

            Set<Object> oppBankNumbers = fieldValMap.computeIfAbsent("oppbanknumber",
                    k -> new HashSet<>());
            oppBankNumbers.add(detail.getString("oppbanknumber"));

            Long bankAccountId = getBaseDataId(detail, "accountbank");
            if (bankAccountId != null) {
                Set<Object> accountBanks = fieldValMap.computeIfAbsent("accountbank",
                        k -> new HashSet<>());
                accountBanks.add(bankAccountId);
            }
        } else {
            // 处理内部户数据，银行标识码/借方发生额/公司/对方单位
            boolean isBookInner = getParameterBoolean(companyId, "is_book_inner");
            if (isBookInner) {
                Set<Object> bankCheckFlags = fieldValMap.computeIfAbsent("bankcheckflag", k -> new HashSet<>());
                bankCheckFlags.add(detail.getString("bankcheckflag"));

                Set<Object> debitAmounts = fieldValMap.computeIfAbsent("debitamount", k -> new HashSet<>());
                debitAmounts.add(debitAmount);

                Set<Object> companys = fieldValMap.computeIfAbsent("company", k -> new HashSet<>());
                companys.add(companyId);

                Set<Object> oppUnits = fieldValMap.computeIfAbsent("oppunit", k -> new HashSet<>());
                oppUnits.add(detail.getString("oppunit"));
            }
        }
    }

    /**
     * Runs at most two bulk queries, one for payment instructions and one for pay bills, and turns
     * their rows into string keys. Each detail is then rebuilt as a key in the same field order. A
     * detail whose key is found is marked accounted and gets isdowntobankstate '1'; details that
     * are not found keep their current values.
     */
    private void updateReceivedType(DynamicObject[] details, Map<String, Set<Object>> fieldValMap) {
        // 查询付款指令集合
        Set<String> transBillSet = null;
        Set<Object> oppBankNumbers = fieldValMap.get("oppbanknumber");
        // The instruction query runs only if some zero-debit detail passed the parameter gate,
        // which is the only path that fills oppbanknumber.
        if (oppBankNumbers != null && !oppBankNumbers.isEmpty()) {
            DynamicObjectCollection transHandleBills = queryTransHandelBill(fieldValMap);
            // Key order is account number, amount, payer account, currency. It lines up with the
            // detail key of oppbanknumber, creditamount, accountbank id, currency id. Keys are
            // compared as text, so amounts must print the same way on both sides, for example
            // 100.00 and 100.00.
            transBillSet = transHandleBills.stream().map(bill ->
                    kd.bos.dataentity.utils.StringUtils.join(new Object[]{
                            bill.get("agentpayeraccount.bankaccountnumber"),
                            bill.get("actpayamt"),
                            bill.get("payeracctbank.id"),
                            bill.get("currency")
                    }, SEPARATOR)
            ).collect(Collectors.toSet());
        }

        // 查询付款单集合
        Set<String> payBillSet = null;
        Set<Object> oppUnits = fieldValMap.get("oppunit");
        // The pay-bill query runs only if some non-zero-debit detail had is_book_inner true, the
        // same block that fills bankcheckflag, debitamount and company.
        if (oppUnits != null && !oppUnits.isEmpty()) {
            DynamicObjectCollection payBills = queryPayBill(fieldValMap);
            // Key order is flag, payee name, org, amount, matching the detail key of
            // bankcheckflag, oppunit, company id, debitamount below.
            payBillSet = payBills.stream().map(bill ->
                    kd.bos.dataentity.utils.StringUtils.join(new Object[]{
                            bill.get("bankcheckentity.ebankcheckflag"),
                            bill.get("payeename"),
                            bill.get("org"),
                            bill.get("actpayamt")
                    }, SEPARATOR)
            ).collect(Collectors.toSet());
        }

        for (DynamicObject detail : details) {
            boolean isExists;
            Long companyId = getBaseDataId(detail, "company");
            // Skipped for the same reason as in fillFieldValMap: without a company no key can be
            // built.
            if (companyId == null) {
                continue;
            }
            // 借方金额为0按付款指令匹配，否则按内部户付款单匹配
            BigDecimal debitAmount = detail.getBigDecimal("debitamount");
            if (debitAmount != null && debitAmount.compareTo(BigDecimal.ZERO) == 0) {
                String detailKey = kd.bos.dataentity.utils.StringUtils.join(new Object[]{
                        detail.getString("oppbanknumber"),
                        detail.getBigDecimal("creditamount"),
                        getBaseDataId(detail, "accountbank"),
                        getBaseDataId(detail, "currency")
                }, SEPARATOR);
                // A null set means the query never ran, so the detail cannot be marked.
                isExists = transBillSet != null && transBillSet.contains(detailKey);

            } else {
                // 内部户
                String detailKey = kd.bos.dataentity.utils.StringUtils.join(new Object[]{
                        detail.getString("bankcheckflag"),
                        detail.getString("oppunit"),
                        companyId,
                        debitAmount
                }, SEPARATOR);
                isExists = payBillSet != null && payBillSet.contains(detailKey);
            }

            if (isExists) {
                detail.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
                detail.set("isdowntobankstate", '1');
            }
        }
    }

    /**
     * Selects payment instructions that exclude billstatus A and paidstatus C and have a fixed
     * transtype, with amount and account number in the collected sets. Currency and payer-account
     * filters are added only when those sets are non-empty. The selected fields are exactly the
     * four used to build the key.
     */
    private static DynamicObjectCollection queryTransHandelBill(Map<String, Set<Object>> fieldValMap) {
        QFilter qFilter = new QFilter("billstatus", "<>", "A");
        Set<Object> currencyIds = fieldValMap.get("currency");
        if (currencyIds != null && !currencyIds.isEmpty()) {
            qFilter.and(new QFilter("currency", "in", currencyIds));
        }
        qFilter.and("paidstatus", "<>", "C");
        qFilter.and("transtype", "=", "14");
        // The caller queries only when oppbanknumber is non-empty, and fillFieldValMap fills
        // creditamount in the same step, so both IN sets here hold values.
        qFilter.and(new QFilter("actpayamt", "in", fieldValMap.get("creditamount")));
        qFilter.and(new QFilter("agentpayeraccount.bankaccountnumber", "in", fieldValMap.get("oppbanknumber")));
        Set<Object> accountBanks = fieldValMap.get("accountbank");
        if (accountBanks != null && !accountBanks.isEmpty()) {
            qFilter.and(new QFilter("payeracctbank.id", "in", accountBanks));
        }
        return QueryServiceHelper.query("ifm_transhandlebill",
                "currency,actpayamt,agentpayeraccount.bankaccountnumber,payeracctbank.id",
                new QFilter[]{qFilter});
    }

    private static DynamicObjectCollection queryPayBill(Map<String, Set<Object>> fieldValMap) {
        // Excludes billstatus A and G, then requires the flag, amount, org and payee to be in the
        // collected sets. All four sets come from the same is_book_inner block, so none is missing
        // when the caller runs this query.
        QFilter qFilter = new QFilter("billstatus", "not in", Arrays.asList("A", "G"));
        qFilter.and("bankcheckentity.ebankcheckflag", "in", fieldValMap.get("bankcheckflag"));
        qFilter.and(new QFilter("actpayamt", "in", fieldValMap.get("debitamount")));
        qFilter.and(new QFilter("org", "in", fieldValMap.get("company")));
        qFilter.and(new QFilter("payeename", "in", fieldValMap.get("oppunit")));
        return QueryServiceHelper.query("cas_paybill",
                "actpayamt,org,payeename,bankcheckentity.ebankcheckflag",
                new QFilter[]{qFilter});
    }

    /**
     * 从bd中取出Id
     */
    private static Long getBaseDataId(DynamicObject entity, String fieldName) {
        // Returns null when the field is empty or holds a type other than Long or DynamicObject.
        // Callers use null to skip a detail or leave a part out of a filter.
        Long baseDataId = null;
        if (entity.get(fieldName) != null) {
            if (entity.get(fieldName) instanceof Long) {
                baseDataId = entity.getLong(fieldName);
            } else if (entity.get(fieldName) instanceof DynamicObject) {
                DynamicObject baseData = entity.getDynamicObject(fieldName);
                baseDataId = baseData.getLong("id");
            }
        }
        return baseDataId;
    }
    /**
     * 获取Boolean类型系统参数
     */
    private static boolean getParameterBoolean(long orgId, String key) {
        // Reads the cash-management app parameter for the given org from the parameter cache. A
        // missing value counts as false. A Boolean is used as is, and any other type counts as
        // true only when it equals the string "true".
        AppParam appParam = new AppParam(TmcAppEnum.CAS.getId(), "08", orgId,0L);
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
        if (value == null) {
            return false;
        } else {
            return value instanceof Boolean ? (Boolean)value : "true".equals(value);
        }
    }



}
