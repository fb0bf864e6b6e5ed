/*
 * Checks bank payment status during audit and passes the result on to the source bills.
 * beforeProcess groups the records by source bill type. For bank pay bills it sends a
 * repeat-submit check over MQ for entries moving to TF, then queries the bank in one batch and
 * records sync errors or bills whose batch result is unknown in instance fields. afterProcess
 * reads those fields: for each source type it builds a map of target statuses, runs the source
 * bills' "updatestatus" operation, and writes any errors back onto the entries. It then returns
 * records whose source update hit the lock message to submit status and saves everything, so
 * beforeProcess has to run first on the same instance.
 */
package kd.tmc.bei.business.opservice.banktrans;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Functions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.SucessFailStateEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.errorcode.EBBizErrorCode;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class UpdateStateAuditService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(UpdateStateAuditService.class);

    /**
     * Bank bill ids whose batch query came back with the unknown-batch error code; sent unchanged
     * as the JSON option variable "directUpdateIdList" to every "updatestatus" call made in
     * afterProcess.
     */
    private List<Long> directUpdateIdList = new ArrayList<>();
    /**
     * Filled in updateStatus and never cleared, so the JSON sent for a later source-type group
     * also holds the entries queued by earlier groups.
     */
    private Map<Long, Map<Long, String>> updateStatusMap = new HashMap<>(); // sourceId : [ sourceEntryId : statusnew ]
    /**
     * Keys are source bill ids, except for bei_banktransupbill, where they are bank bill entry
     * ids; getUpdateMap reads it with the same key choice.
     */
    private Map<Long, String> syncErrorInfoMap = new HashMap<>(); // [billid | entryId] : error msg
    /**
     * Holds ids of this operation's own records (looked up through idRecord), not source bill ids,
     * so afterProcess can match them against dataEntities.
     */
    private final Set<Long> modifyErrorBillIds = new HashSet<>(16);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("sourcetype");
        selector.add("sourcebillid");
        selector.add("entrys");
        selector.add("statusnew");
        selector.add("paystatus");
        selector.add("opstatus");
        selector.add("sourceentryid");
        selector.add("errmsg");
        selector.add("e_sourcebillid");
        selector.add("e_sourcebillno");
        return selector;
    }

    @Override
    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
        super.beforeProcess(dataEntities);
        // Used only to compare each failed result's error code against UNKNOWN_BATCH.
        EBBizErrorCode ebBizErrorCode = new EBBizErrorCode();
        // 根据数据源对象分组，因为下一步需要按照对应类型从查询接口取出数据
        Map<String, List<DynamicObject>> groupedList = dataEntities.stream()
            .map(ExtendedDataEntity::getDataEntity)
            .collect(Collectors.groupingBy(o -> o.getString("sourcetype")));
        // Each source type is handled separately because loading and the bank query both need that
        // type's entity metadata.
        for (Map.Entry<String, List<DynamicObject>> grpEntry : groupedList.entrySet()) {
            List<DynamicObject> grpUpdateList = grpEntry.getValue();
            String sourceType = grpEntry.getKey();
            // Gathers the source bill id of every entry in every record of this type, so all of
            // them are queried in one batch.
            List<Long> srcbBillIds = new ArrayList<>(10);
            grpUpdateList.forEach(s -> {
                List<Long> collect = s.getDynamicObjectCollection("entrys").stream()
                        .map(e -> e.getLong("e_sourcebillid")).collect(Collectors.toList());
                srcbBillIds.addAll(collect);
            });
            // 如果是银行付款单，则进行重复提交检验
            if ("bei_bankpaybill".equals(sourceType)) {
                // Only entries whose target status is TF go through the repeat-submit check.
                List<Long> needInspectBillIds = new ArrayList<>(10);
                grpUpdateList.forEach(s -> {
                    List<Long> collect = s.getDynamicObjectCollection("entrys").stream()
                        .filter(e -> BeBillStatusEnum.TF.getValue().equals(e.getString("statusnew")))
                        .map(e -> e.getLong("e_sourcebillid")).collect(Collectors.toList());
                    needInspectBillIds.addAll(collect);
                });
                // accountbank.id and currency.id are fetched so inspectRepeatCtrl can group the
                // bills by account and currency.
                DynamicObjectCollection bankPayBills = QueryServiceHelper.query("bei_bankpaybill", "id,accountbank.id,currency.id", 
                        new QFilter[] { new QFilter("id", "in", needInspectBillIds) });
                inspectRepeatCtrl(bankPayBills);
            }
            // 加载源单
            DynamicObject[] srcDataList = TmcDataServiceHelper.load(srcbBillIds.toArray(), EntityMetadataCache.getDataEntityType(sourceType));
            // 先对grpUpdateList里面的所有单据同步下
            // 批量调用
            List<EBResult> resultList = EBServiceFacadeFactory.getBankService().queryPay(Arrays.asList(srcDataList), true);
            // Successful results need no bookkeeping; only failures are recorded, and getUpdateMap
            // later reads them to reject the matching entries.
            for (EBResult result : resultList) {
                // 批量调用时，如果返回为“未知结果”，按照单独调用的逻辑，应该置成”未知结果“，而非”更新失败“
                if (result.getStatusCode() == EBResultStatusCode.SUCCESS) {
                    // 同步状态成功后能否进行后续操作
                } else {
                    // 批次结果未知的单据直接更新
                    if (ebBizErrorCode.UNKNOWN_BATCH().equals(result.getErrCode())) {
                        // An unknown batch result is not counted as a sync error, so getUpdateMap
                        // still builds a status change for the bill, and the id also goes to the
                        // operation as a direct update.
                        directUpdateIdList.add(result.getBankBillId());
                    } else {
                        // Upward transfer bills carry one bank result per entry, so the error is
                        // stored under the entry id and does not block sibling entries.
                        if("bei_banktransupbill".equals(sourceType)) {
                            // 上划单按分录id记录同步错误
                            syncErrorInfoMap.put(result.getBankBillEntryId(), result.getErrMsg());
                        } else {
                            syncErrorInfoMap.put(result.getBankBillId(), result.getErrMsg());
                        }
                    }
                }
            }
        }

    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // The status update runs after the audit has been processed, so it works on the already
        // processed records.
        super.afterProcess(dataEntities);

        Map<String, List<DynamicObject>> groupedList = Arrays.stream(dataEntities)
            .collect(Collectors.groupingBy(o -> o.getString("sourcetype")));
        for (Map.Entry<String, List<DynamicObject>> grpEntry : groupedList.entrySet()) {
            String sourceType = grpEntry.getKey();
            // Each call adds to updateStatusMap and may add to modifyErrorBillIds.
            updateStatus(grpEntry.getValue(), sourceType);
        }
        // 修改源单失败的单据退回提交状态，需等所有分组处理完毕后再进行
        for (DynamicObject dataEntity : dataEntities) {
            // Matches on the record's own id because updateStatus stores record ids, not source
            // ids, in modifyErrorBillIds.
            if (modifyErrorBillIds.contains(dataEntity.getLong("id"))) {
                dataEntity.set("billstatus", BillStatusEnum.SUBMIT.getValue());
            }
        }
        // One save persists the billstatus changes and the opstatus/errmsg values set on entries
        // by getUpdateMap and updateStatus.
        SaveServiceHelper.save(dataEntities);
    }

    /**
     * Left empty; the work is done in beforeProcess and afterProcess.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    /**
     * 修改数据源单
     * @param updateStatusDataList 修改状态的数据 [ 银行返回的状态数据 ]
     * @param sourceType 数据源类型
     */
    private void updateStatus(List<DynamicObject> updateStatusDataList, String sourceType) {
        // The source bills are reloaded here instead of reused from beforeProcess, so their
        // statuses are read as they stand after processing.
        List<Long> srcbBillIds = new ArrayList<>(10);
        updateStatusDataList.forEach(s -> {
            List<Long> collect = s.getDynamicObjectCollection("entrys").stream()
                    .map(e -> e.getLong("e_sourcebillid")).collect(Collectors.toList());
            srcbBillIds.addAll(collect);
        });
        DynamicObject[] srcDataList = TmcDataServiceHelper.load(srcbBillIds.toArray(), EntityMetadataCache.getDataEntityType(sourceType));
        // Keys by primary key so each entry can find its source bill by e_sourcebillid.
        Map<Object, DynamicObject> srcDataMap = Arrays.stream(srcDataList).collect(Collectors.toMap(DataEntityBase::getPkValue, Functions.identity()));

        List<DynamicObject> notUpdateSrcDataList = new ArrayList<>( updateStatusDataList.size() );
        List<Long> needUpdateSrcIdList = new ArrayList<>( updateStatusDataList.size() );
        // Maps a source bill id to the id of the record that asked for it, so operation errors
        // keyed by source pk can be traced back to a record.
        Map<Long, Long> idRecord = new HashMap<>(16);
        // 逐个单据执行状态修改
        for (DynamicObject updateStatusData : updateStatusDataList) {
            DynamicObjectCollection entrys = updateStatusData.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entrys) {
                Long sourceId = entry.getLong("e_sourcebillid");
                DynamicObject srcData = srcDataMap.get(sourceId);
                // An empty map means no entry passed the checks (unchanged status, status changed
                // at the bank, or sync error), so the source is only unlocked.
                Map<Long, String> updateMap = getUpdateMap(updateStatusData, srcData);
                if (updateMap.size() > 0) {
                    updateStatusMap.put(sourceId, updateMap);
                    needUpdateSrcIdList.add(srcData.getLong("id"));
                    idRecord.put(sourceId, updateStatusData.getLong("id"));
                    continue;
                }
                // 清空标识
                srcData.set("isupdatingstatus", 0);
                notUpdateSrcDataList.add(srcData);
            }
        }
        // 如果以上没有需要修改的单据，则不再执行修改流程
        if (needUpdateSrcIdList.size() > 0) {
            OperateOption option = OperateOption.create();
            Map<String, String> operationVariable = this.getOperationVariable();
            if (null != operationVariable && operationVariable.size() > 0) {
                // The caller's appnumber variable is passed on as currbizappid when it is present.
                String appId = operationVariable.get("appnumber");
                if (EmptyUtil.isNotEmpty(appId)) {
                    option.setVariableValue("currbizappid", appId);
                }
            }
            // Tells the operation the target status per source entry (for bank pay bills, per
            // source bill id), e.g. source 1001 with entry 2001 going to status S becomes 1001 ->
            // {2001 -> S}.
            option.setVariableValue("entryaimstatus", JSON.toJSONString(updateStatusMap));
            option.setVariableValue("directUpdateIdList", JSON.toJSONString(directUpdateIdList));
            logger.info("--------修改付款状态，银行付款单，entryaimstatus" + JSON.toJSONString(updateStatusMap));
            // Errors come back in the result instead of being thrown, so each failed source bill
            // can be reported on its entries.
            OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("updatestatus", sourceType,
                needUpdateSrcIdList.toArray(), option);
            List<OperateErrorInfo> opErrInfoList = result.getAllErrorInfo();
            for (OperateErrorInfo errorInfo : opErrInfoList) {
                Long pkVal = (Long) errorInfo.getPkValue();
                // 如果是修改失败单据，则暂时取消当前单据审核状态
                if (errorInfo.getMessage().contains(getErrorInfoStr())) {
                    modifyErrorBillIds.add(idRecord.get(pkVal));
                }
                Map<Long, String> statusMap = updateStatusMap.get(pkVal);
                // 根据源分录id查找当前分录，然后进行赋值操作
                Map<Long, DynamicObject> updateStatusEntryMap = updateStatusDataList.stream()
                        .map(o -> o.getDynamicObjectCollection("entrys"))
                        .flatMap(Collection::stream)
                        .collect(Collectors.toMap(o -> o.getLong("sourceentryid"), Function.identity(), (a, b) -> a));
                for (Long srcEntryId : statusMap.keySet()) {
                    DynamicObject entry = updateStatusEntryMap.get(srcEntryId);
                    if(entry !=null) {
                        // Marks every entry that was queued for this failed source bill with the
                        // operation's message.
                        entry.set("opstatus", SucessFailStateEnum.FAILED.getValue());
                        entry.set("errmsg", errorInfo.getMessage());
                    }
                }
            }

        }
        // Sources whose flag was cleared are saved directly, since they were not passed to the
        // operation.
        if (notUpdateSrcDataList.size() > 0) {
            SaveServiceHelper.save(notUpdateSrcDataList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 获取支持更新的字段map
     * @param updateStatusData 同步的状态
     * @param srcData 源单据
     * @return [ 支持修改的源单分录id（银行付款单为源单id） ： 更新后的状态 ]
     */
    private Map<Long, String> getUpdateMap(DynamicObject updateStatusData, DynamicObject srcData) {
        // The source entity name picks the matching rule, so srcData must not be null here.
        String sourceType = srcData.getDataEntityType().getName();
        long srcBillId = srcData.getLong("id");
        Map<Long, String> updateMap;
        // 上划、下划、代发单按分录处理状态变更
        if (StringUtils.equals(sourceType, "bei_banktransupbill") || StringUtils.equals(sourceType, "bei_banktransdownbill")
            || StringUtils.equals(sourceType, "bei_bankagentpay")) {
            // sourceentryid : statusnew
            DynamicObjectCollection targetEntries = srcData.getDynamicObjectCollection("entrys");
            DynamicObjectCollection currEntries = updateStatusData.getDynamicObjectCollection("entrys");
            // Drops entries whose new status equals the recorded one, then pairs each remaining
            // entry with the source entry whose id string equals its sourceentryid; entries with
            // no match drop out silently.
            updateMap = currEntries.stream()
                    // 新旧状态一致的分录不需修改
                    .filter(o -> !Objects.equals(o.get("statusnew"), o.get("paystatus")))
                    .flatMap(c -> targetEntries.stream().filter(t -> c.getString("sourceentryid").equals(t.getString("id"))).map(t -> Pair.of(c, t)))
                    .map(o -> {
                        DynamicObject currEntry = o.getLeft();
                        DynamicObject targetEntry = o.getRight();
                        // Looks up the sync error by source bill id by default; the
                        // upward-transfer branch below switches to the source entry id, matching
                        // how beforeProcess stored it.
                        boolean syncErr = syncErrorInfoMap.containsKey(srcBillId);
                        String errMsg = syncErrorInfoMap.get(srcBillId);
                        // 银行上划单单独处理
                        if (StringUtils.equals(sourceType, "bei_banktransupbill")) {
                            syncErr = syncErrorInfoMap.containsKey(targetEntry.getLong("id"));
                            errMsg = syncErrorInfoMap.get(targetEntry.getLong("id"));
                        }
                        // Example: an entry recorded paystatus A and wants B. If the source entry
                        // still shows A, the entry is kept and the map gets sourceentryid -> B. If
                        // the source now shows C, the entry is marked FAILED and dropped.
                        if (!syncErr) {
                            Object oldState = currEntry.get("paystatus");
                            Object targetEntryState = targetEntry.get("status");
                            // 如果发生了状态变化，则不再进行审核操作
                            boolean statusNotChange = oldState.equals(targetEntryState);
                            if (statusNotChange) {
                                return currEntry;
                            }
                            currEntry.set("opstatus", SucessFailStateEnum.FAILED.getValue());
                            currEntry.set("errmsg", ResManager.loadKDString("银行返回的付款状态已变化，当前单据不允许审核。","UpdateStateAuditService_0", "tmc-bei-business", new Object[0]));
                            return null;
                        }
                        // 付款结果同步失败则标记为更新失败
                        currEntry.set("opstatus", SucessFailStateEnum.FAILED.getValue());
                        currEntry.set("errmsg", errMsg);
                        // Returning null removes the entry at the nonNull filter, so it never
                        // reaches the map.
                        return (DynamicObject)null;
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toMap(o -> o.getLong("sourceentryid"), o -> o.getString("statusnew")));
        } else if (StringUtils.equals(sourceType, "bei_bankpaybill")) {
            // Bank pay bills have one status per bill, so the sync error is looked up by bill id
            // and checked against the header field bankpaystate.
            boolean syncErr = syncErrorInfoMap.containsKey(srcBillId);
            String errMsg = syncErrorInfoMap.get(srcBillId);
            String paystate = srcData.getString("bankpaystate");
            DynamicObjectCollection currEntries = updateStatusData.getDynamicObjectCollection("entrys");
            updateMap = new HashMap<>(16);
            // 匹配当前处理的分录
            DynamicObject currEntriesObject = currEntries.stream().filter(s -> String.valueOf(s.getLong("e_sourcebillid"))
                .equals(String.valueOf(srcBillId))).findFirst().orElse(null);
            if (currEntriesObject != null) {
                if (!syncErr) {
                    // 如果发生了状态变化，则不再进行审核操作
                    boolean statusNotChange = StringUtils.equals(paystate, currEntriesObject.getString("paystatus"));
                    if (statusNotChange) {
                        // The key is the source bill id, not an entry id, as the javadoc notes for
                        // bank pay bills.
                        Long sourceentryid = currEntriesObject.getLong("e_sourcebillid");
                        String statusnew = currEntriesObject.getString("statusnew");
                        updateMap.put(sourceentryid, statusnew);
                    } else {
                        // 状态变更 修改失败
                        currEntriesObject.set("opstatus", SucessFailStateEnum.FAILED.getValue());
                        currEntriesObject.set("errmsg", ResManager.loadKDString("银行返回的付款状态已变化，当前单据不允许审核。","UpdateStateAuditService_0", "tmc-bei-business", new Object[0]));
                    }
                } else {
                    // 同步状态失败 修改失败
                    currEntriesObject.set("opstatus", SucessFailStateEnum.FAILED.getValue());
                    currEntriesObject.set("errmsg", errMsg);
                }
            }
        } else {
            // Any other source type aborts afterProcess with this exception.
            throw new IllegalArgumentException();
        }

        return updateMap;
    }

    /**
     * A localized message fragment; an operation error that contains it sends the record back to
     * submit status in afterProcess.
     */
    private String getErrorInfoStr() {
        return ResManager.loadKDString("编辑该记录，请稍后再试或联系系统管理员。","UpdateStateErrorInfoStr_0", "tmc-bei-business", new Object[0]);
    }

    /**
     * 根据账号币种维度，向fcs发送消息重复提交校验
     *
     * @param bankBills 银行付款单
     */
    private void inspectRepeatCtrl(DynamicObjectCollection bankBills) {
        logger.info("------InspectRepeatCtrl--UpdateStateAudit------");
        // The key joins account id and currency id with a hyphen, e.g. "11-22" is split back into
        // bankAcct 11 and currency 22.
        Map<String, List<DynamicObject>> bankBillMap =
                bankBills.stream().collect(Collectors.groupingBy(v -> v.get("accountbank.id") + "-" + v.get("currency.id")));
        bankBillMap.forEach((bankAcctId, bankBillList) -> {
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("InspectType", "bankQuery");
            paramMap.put("bankAcct", Long.valueOf(bankAcctId.split("-")[0]));
            paramMap.put("currency",Long.valueOf(bankAcctId.split("-")[1]));
            paramMap.put("targetEntity", "bei_bankpaybill");
            // A set drops duplicate bill ids before they are sent.
            Set<Long> setIds = bankBillList.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
            logger.info("setIds=============size" + setIds.size());
            paramMap.put("billIds", new ArrayList<>(setIds));
            paramMap.put("bizDate", DateUtils.getCurrentDate());
            // 发送消息
            MessagePublisher pub = MQFactory.get().createSimplePublisher("tmc", "fcs.inspect");
            try {
                logger.info("------MQ Message Send------");
                pub.publish(paramMap);
            } catch (Exception e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                logger.error("------MQ Message Send Err------");
            } finally {
                pub.close();
            }
        });
    }
}
