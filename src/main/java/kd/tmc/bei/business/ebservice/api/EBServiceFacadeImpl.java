/*
 * Implements the electronic-banking facade: each request becomes a service from EBServiceFactory,
 * run by an executor that EBServiceExecutorFactory picks for an EBOperateTypeEnum operation. The
 * payment, payment-status query and status-update methods suspend any outer transaction and branch
 * on the entity of the first bill. Transfer bills are handled entry by entry; other bills go per
 * bill, per batch or per external serial-number group. Detail download and batch balance query
 * first take a mutex keyed by account, currency and operation, and return a lock-failure result
 * when it is taken. After releasing the lock, detail download hands changed and new details to
 * asynchronous matching and to tda summary services. The remaining public methods build one
 * service and execute it.
 */
package kd.tmc.bei.business.ebservice.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.ebservice.EBServiceFactory;
import kd.tmc.bei.business.ebservice.service.EBServiceExecutorFactory;
import kd.tmc.bei.business.ebservice.service.others.BankPayBillSyncService;
import kd.tmc.bei.business.opservice.detail.SyncMatchBillTask;
import kd.tmc.bei.business.opservice.param.BalanceReconciliationParam;
import kd.tmc.bei.business.opservice.param.ElecBalanceAccQueryParam;
import kd.tmc.bei.business.opservice.param.ElecBalanceQueryParam;
import kd.tmc.bei.business.opservice.param.ElecStatementPram;
import kd.tmc.bei.business.opservice.param.QueryBalanceReconciliationParam;
import kd.tmc.bei.business.opservice.param.ReceiptQueryParam;
import kd.tmc.bei.business.opservice.param.UpdateBalanceReconciliationParam;
import kd.tmc.bei.business.opservice.queryinfo.BalanceQueryInfo;
import kd.tmc.bei.business.opservice.queryinfo.ReceiptQueryInfo;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.bei.business.opservice.result.ELecStatementResult;
import kd.tmc.bei.business.opservice.result.ElecBalanceResult;
import kd.tmc.bei.business.opservice.result.ElecReceiptResult;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.bei.common.enums.EBOperateTypeEnum;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBGetLoginListResult;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.errorcode.BeErrorCode;
import kd.tmc.fbp.service.ebservice.exception.BEBizException;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor;
import kd.tmc.fbp.service.ebservice.service.executor.EBServiceBatchExecutor;

/**
 * Keeps no state besides the logger; every method creates its own service and executor on each
 * call, so no call depends on an earlier one.
 */
public class EBServiceFacadeImpl implements IEBServiceFacade {

    private static final Log logger = LogFactory.getLog(EBServiceFacadeImpl.class);

    /**
     * The entity of the first bill picks the route for the whole list, so an empty list fails at
     * get(0) and a mixed list is routed as the first bill's entity. Results are returned in
     * processing order.
     */
    @Override
    public List<SyncStatusInfo> pay(List<DynamicObject> bankBillList, boolean isBankPay) {
        // TX.notSupported suspends any caller transaction for the bank calls, and
        // try-with-resources closes the handle on every exit path, including thrown exceptions.
        try (TXHandle ignored = TX.notSupported()) {
            String entityName = bankBillList.get(0).getDataEntityType().getName();
            // Transfer bills get one pay service per entry. A list of two bills with 3 and 2
            // entries makes five executor calls, and their results are appended in bill order,
            // then entry order.
            if (StringUtils.equals(entityName, "bei_banktransupbill")) { // 转账指令
                List<SyncStatusInfo> resultList = new ArrayList<>(10);
                for (DynamicObject bankBill : bankBillList) {
                    DynamicObjectCollection entrys = bankBill.getDynamicObjectCollection("entrys");
                    for (DynamicObject entry : entrys) {
                        IEBService<List<SyncStatusInfo>> service = EBServiceFactory.getPayService(bankBill, entry, isBankPay);
                        IEBServiceExecutor ebServiceExecutor = EBServiceExecutorFactory.getEBServiceExecutor(EBOperateTypeEnum.PAY);
                        resultList.addAll(ebServiceExecutor.execute(service));
                    }
                }
                return resultList;
            } else if (StringUtils.equals(entityName, "bei_bankpaybill") && !useSinglePay()) { // 银行付款单
                EBServiceBatchExecutor<List<SyncStatusInfo>> batchPayExecutor = EBServiceExecutorFactory.createBatchPayExecutor(bankBillList, isBankPay);
                List<List<SyncStatusInfo>> resultList = batchPayExecutor.execute();
                return resultList.stream().flatMap(Collection::stream).collect(Collectors.toList());
            } else {
                // This branch covers every other entity, and bank pay bills when single pay is on.
                // Each bill is wrapped in a singleton list and sent alone, so one bill's results
                // never share a call with another's.
                List<SyncStatusInfo> resultList = new ArrayList<>(bankBillList.size());
                for (DynamicObject bankBill : bankBillList) {
                    // 不支持单据集合处理的实体，对每一个单据进行单独处理
                    IEBServiceExecutor ebServiceExecutor = EBServiceExecutorFactory.getEBServiceExecutor(EBOperateTypeEnum.PAY);
                    IEBService<List<SyncStatusInfo>> ebService = EBServiceFactory.getPayService(Collections.singletonList(bankBill), isBankPay);
                    List<SyncStatusInfo> currResult = ebServiceExecutor.execute(ebService);
                    resultList.addAll(currResult);
                }
                return resultList;
            }
        }
    }

    /**
     * Returns one EBResult per queried transfer entry, or one per input bill for the other
     * entities. An empty list fails at get(0), like pay.
     */
    @Override
    public List<EBResult> queryPay(List<DynamicObject> bankBillList, boolean isForceQuery) {
        try (TXHandle ignored = TX.notSupported()) {
            List<EBResult> resultList = new ArrayList<>(bankBillList.size());
            String entityName = bankBillList.get(0).getDataEntityType().getName();
            // This uses String.equals on the entity name, so a null name would throw here, whereas
            // pay uses StringUtils.equals.
            if (entityName.equals("bei_banktransupbill")) {
                for (DynamicObject bankBill : bankBillList) {
                    DynamicObjectCollection entrys = bankBill.getDynamicObjectCollection("entrys");
                    for (DynamicObject entry : entrys) {
                        // 分录状态已为TS时不再同步
                        String entryStatus = entry.getString("status");
                        // Entries already at TS are skipped entirely and produce no EBResult, so
                        // the result list can be shorter than the total entry count.
                        if (StringUtils.isNotEmpty(entryStatus) && BeBillStatusEnum.TS.getValue().equals(entryStatus)) {
                            continue;
                        }
                        // The result is created before the try so that the finally block always
                        // has an object to stamp with ids, even when the service factory or
                        // executor throws.
                        EBResult result = new EBResult();
                        try {
                            IEBServiceExecutor ebServiceExecutor = EBServiceExecutorFactory.getEBServiceExecutor(EBOperateTypeEnum.SYNC_STATUS);
                            IEBService<EBResult> service = EBServiceFactory.getQueryPayService(bankBill, entry, isForceQuery);
                            result = ebServiceExecutor.execute(service);
                        } catch (Exception e) {
                            logger.error(entityName + "同步状态异常,分录id：" + entry.getLong("id") + e.getMessage());
                            // When execute throws, result is still the fresh object created above.
                            // Its message is therefore normally empty, and this branch marks it
                            // ERROR with the exception message.
                            if (EmptyUtil.isEmpty(result.getErrMsg())) {
                                result.setStatusCode(EBResultStatusCode.ERROR);
                                result.setErrMsg(e.getMessage());
                            }
                        } finally {
                            // Because this runs in finally, every non-TS entry adds exactly one
                            // result carrying bill, source pay bill and entry ids, whether the
                            // call succeeded or failed.
                            result.setBankBillId(bankBill.getLong("id"));
                            result.setPayBillId(bankBill.getLong("sourcebillid"));
                            result.setBankBillEntryId(entry.getLong("id"));
                            resultList.add(result);
                        }
                    }
                    // 整单同步状态完成之后更新总的实际支付金额，实际支付笔数
                    BigDecimal actPayAmount = BigDecimal.ZERO;
                    int actPayCount = 0;
                    for (DynamicObject row : entrys) {
                        if (!BeBillStatusEnum.TS.getValue().equals(row.get("status"))) {
                            continue;
                        }
                        BigDecimal amount = row.getBigDecimal("transamt");
                        actPayAmount = actPayAmount.add(amount);
                        actPayCount = actPayCount + 1;
                    }
                    bankBill.set("actamount", actPayAmount);
                    bankBill.set("actcount", actPayCount);
                    // The bill is saved once, after all of its entries have been queried, rather
                    // than once per entry.
                    SaveServiceHelper.save(new DynamicObject[]{bankBill});
                }
            } else {
                // For the other entities, the bills' external serial numbers and ids are collected
                // so that sibling bills sharing a serial number can be found in the database.
                String[] serialNumArr = bankBillList.stream().map(o -> o.getString("serialnumber")).toArray(String[]::new);
                Set<Long> bankBillIdSet = bankBillList.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
                QFilter serializeFilter = new QFilter("serialnumber", "in", serialNumArr);
                // The pay-state field name depends on the entity. Any entity not listed throws
                // IllegalArgumentException before any query or bank call is made.
                String payStatusProp;
                if ("bei_bankpaybill".equals(entityName)) {
                    payStatusProp = "bankpaystate";
                } else if ("bei_bankagentpay".equals(entityName)) {
                    payStatusProp = "paystate";
                }else if ("bei_banktransdownbill".equals(entityName)) {
                    payStatusProp = "paystate";
                } else {
                    throw new IllegalArgumentException();
                }
                // 查询相同外部流水号的所有数据
                DynamicObjectCollection bankBillIdArr = QueryServiceHelper.query(entityName, "id", new QFilter[]{serializeFilter});
                DynamicObject[] dbBankBillList = TmcDataServiceHelper.load(
                        bankBillIdArr.stream().map(e -> e.get("id")).toArray(), bankBillList.get(0).getDynamicObjectType());
                // 同流水号的单据中，保留本批次的单据，以及已审核且支付状态不是OP、TF、TS的单据
                Map<String, List<DynamicObject>> dbBankBillGrpMap = Arrays.stream(dbBankBillList).filter(o -> {
                    boolean isSelf = bankBillIdSet.contains(o.getLong("id"));
                    String payState = o.getString(payStatusProp);
                    boolean isNotTfAndTs = BillStatusEnum.AUDIT.getValue().equals(o.getString("billstatus"))
                            && !BeBillStatusEnum.OP.getValue().equals(payState)
                            && !BeBillStatusEnum.TF.getValue().equals(payState)
                            && !BeBillStatusEnum.TS.getValue().equals(payState);
                    return isSelf || isNotTfAndTs;
                }).collect(Collectors.groupingBy(o -> o.getString("serialnumber")));
                // Grouping the input by serial number means each serial number is queried once,
                // however many input bills share it.
                Map<String, List<DynamicObject>> batchSeqIdGroup = bankBillList.stream().collect(Collectors.groupingBy(o -> o.getString("serialnumber")));
                // 根据外部流水号分组，依次处理数据
                for (Map.Entry<String, List<DynamicObject>> grpEntry : batchSeqIdGroup.entrySet()) {
                    List<DynamicObject> batchBankBillList = dbBankBillGrpMap.get(grpEntry.getKey());
                    // Groups whose serial number has no kept stored bill are skipped and get no
                    // result entry.
                    if(batchBankBillList == null || batchBankBillList.size()==0){
                        continue;
                    }
                    List<DynamicObject> grpList = grpEntry.getValue();
                    EBResult grpResult = new EBResult();
                    String errorMsg = "";
                    boolean isError = false;
                    try {
                        IEBServiceExecutor ebServiceExecutor = EBServiceExecutorFactory.getEBServiceExecutor(EBOperateTypeEnum.SYNC_STATUS);
                        // The service is built from the stored bills of the group, which may
                        // include siblings outside this call. Results are written below only for
                        // the input bills in grpList.
                        IEBService<EBResult> service = EBServiceFactory.getQueryPayService(batchBankBillList, isForceQuery);
                        grpResult = ebServiceExecutor.execute(service);
                    } catch (Exception e) {
                        logger.error(entityName + "同步状态异常,批次号：" + grpEntry.getKey() + e.getMessage());
                        // When the executor throws, grpResult is still the new object and its
                        // message is empty, so isError becomes true and the exception message is
                        // used. If a message exists, it is copied into errorMsg, but isError stays
                        // false and the group result's own message is reported.
                        if (EmptyUtil.isEmpty(grpResult.getErrMsg())) {
                            errorMsg = e.getMessage();
                            isError = true;
                        } else {
                            errorMsg = grpResult.getErrMsg();
                        }
                    } finally {
                        for (DynamicObject bankBill : grpList) {
                            EBResult result = new EBResult();
                            // Each input bill in the group receives a copy of the group's status
                            // code, error code and message. The status is forced to ERROR only
                            // when the call threw and no status code was set.
                            result.setStatusCode(isError && grpResult.getStatusCode() == null ? EBResultStatusCode.ERROR : grpResult.getStatusCode());
                            result.setErrCode(grpResult.getErrCode());
                            result.setErrMsg(isError ? errorMsg : grpResult.getErrMsg());
                            result.setBankBillId(bankBill.getLong("id"));
                            result.setPayBillId(bankBill.getLong("sourcebillid"));
                            resultList.add(result);
                        }
                    }
                }
            }
            return resultList;
        }
    }


    /**
     * statusMap is keyed by bill id and then entry id, mapping each entry to its target status.
     * Bills whose id is in directUpdateIdList use the UPDATE_STATUS_DIRECT executor; all others
     * use UPDATE_STATUS.
     */
    @Override
    public List<EBResult> updateStatus(DynamicObject[] bankBills, List<Long> directUpdateIdList, Map<Long, Map<Long, String>> statusMap) {
        try (TXHandle ignored = TX.notSupported()) {
            List<EBResult> resultList = new ArrayList<>(bankBills.length);
            String entityName = bankBills[0].getDataEntityType().getName();
            for (DynamicObject bankBill : bankBills) {
                // The try is per bill, so a failure on one bill adds a single ERROR result for it
                // and the loop moves on to the next bill.
                try {
                    Map<Long, String> updateStatusMap = statusMap.get(bankBill.getLong("id"));
                    if ("bei_banktransupbill".equals(entityName)) {
                        // 更新状态
                        DynamicObjectCollection entrys = bankBill.getDynamicObjectCollection("entrys");
                        for (DynamicObject entry : entrys) {
                            IEBServiceExecutor ebServiceExecutor;
                            if (directUpdateIdList.contains(bankBill.getLong("id"))) {
                                ebServiceExecutor = EBServiceExecutorFactory.getEBServiceExecutor(EBOperateTypeEnum.UPDATE_STATUS_DIRECT);
                            } else {
                                ebServiceExecutor = EBServiceExecutorFactory.getEBServiceExecutor(EBOperateTypeEnum.UPDATE_STATUS);
                            }
                            // Only entries listed in the bill's status map are updated. For a
                            // transfer bill with no map entry, updateStatusMap is null, so
                            // containsKey throws and the catch below reports the bill as ERROR.
                            if (updateStatusMap.containsKey(entry.getLong("id"))) {
                                IEBService<EBResult> service = EBServiceFactory.getUpdateService(bankBill, entry, updateStatusMap);
                                EBResult result = ebServiceExecutor.execute(service);
                                result.setBankBillId(bankBill.getLong("id"));
                                result.setPayBillId(bankBill.getLong("sourcebillid"));
                                resultList.add(result);
                            }
                        }
                    } else {
                        // 更新状态
                        IEBServiceExecutor ebServiceExecutor;
                        if (directUpdateIdList.contains(bankBill.getLong("id"))) {
                            ebServiceExecutor = EBServiceExecutorFactory.getEBServiceExecutor(EBOperateTypeEnum.UPDATE_STATUS_DIRECT);
                        } else {
                            ebServiceExecutor = EBServiceExecutorFactory.getEBServiceExecutor(EBOperateTypeEnum.UPDATE_STATUS);
                        }
                        IEBService<EBResult> service = EBServiceFactory.getUpdateService(bankBill, updateStatusMap);
                        EBResult result = ebServiceExecutor.execute(service);
                        result.setBankBillId(bankBill.getLong("id"));
                        result.setPayBillId(bankBill.getLong("sourcebillid"));
                        resultList.add(result);
                    }
                } catch (Exception e1) {
                    // Error results carry only the bank bill id. Unlike success results, they have
                    // no source pay bill id.
                    EBResult result = new EBResult(EBResultStatusCode.ERROR, e1.getMessage());
                    result.setBankBillId(bankBill.getLong("id"));
                    resultList.add(result);
                }
            }
            return resultList;
        }
    }

    /**
     * Any exception from BankPayBillSyncService is logged and turned into one ERROR entry that
     * carries no bill id, instead of one entry per pay bill.
     */
    @Override
    public List<SyncStatusInfo> sync(String entityName, List<Long> payBillIdList) {
        List<SyncStatusInfo> resultList = new ArrayList<>(payBillIdList.size());
        try {
            List<SyncStatusInfo> syncResultList = BankPayBillSyncService.getInstance().sync(entityName, payBillIdList);
            resultList.addAll(syncResultList);
        } catch (Exception e) {
            logger.error(e);
            SyncStatusInfo result = new SyncStatusInfo();
            result.setStatusCode(EBResultStatusCode.ERROR);
            result.setErrMsg(e.getMessage());
            resultList.add(result);
            logger.error("同步失败:" + result.getErrMsg());
        }
        return resultList;
    }

    /**
     * The lock key combines the account id, the bd_accountbanks entity and "op_detail" plus the
     * currency pk. For example, currency pk 7 gives "op_detail7", and no currency gives
     * "op_detail0", so different currencies of one account can download in parallel.
     */
    @Override
    public TransDetailResult downTransDetails(DetailQueryInfo detailQueryInfo, DynamicObject... queryRequestRecord) {
        DynamicObject bankAcct = detailQueryInfo.getBankAcct();
        long id = bankAcct.getLong("id");
        // 锁按币别区分
        String curFlag = detailQueryInfo.getCurr() == null ? "0" : detailQueryInfo.getCurr().getPkValue().toString();
        boolean lock = MutexServiceHelper.requestWithLostTime(String.valueOf(id), "bd_accountbanks", "op_detail" + curFlag);
        logger.info("交易明细获取锁结果{}", lock);
        if (lock) {
            TransDetailResult result;
            logger.info("{}获取到锁开始下载交易明细", id);
            // Only the first query-request record is marked QUERYING with a publish time. This
            // method sets the fields but does not save the record.
            if (EmptyUtil.isNoEmpty(queryRequestRecord)) {
                queryRequestRecord[0].set("status", QueryRequestStatusEnum.QUERYING.getValue());
                queryRequestRecord[0].set("publishtime", new Date());
            }
            try {
                logger.info("下载交易明细查询参数bizInfo:" + detailQueryInfo);
                IEBService<TransDetailResult> service = EBServiceFactory.getDetailQueryService(detailQueryInfo);
                result = EBServiceExecutorFactory.getEBServiceExecutor(EBOperateTypeEnum.QUERY_DETAIL).execute(service);
            } catch (Exception e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                result = new TransDetailResult();
                // 账号 xxx 币种
                result.setErrMsg(new StringBuilder().append('\n').append(ResManager.loadKDString("账号", "TransDetailDownService_0", "tmc-bei-business", new Object[0])).append(bankAcct.get("number")).append(ResManager.loadKDString(" 币种", "TransDetailDownService_1", "tmc-bei-business", new Object[0])).append(detailQueryInfo.getCurr() == null ? "" : detailQueryInfo.getCurr().getString("number")).append(' ').append(ExceptionUtils.getExceptionStackTraceMessage(e)).append(' ').toString());
                result.setBillId(id);
                detailQueryInfo.setSuccess(false);
            } finally {
                logger.info("{}释放锁下载交易明细完成", id);
                MutexServiceHelper.release(String.valueOf(id), "bd_accountbanks", "op_detail" + curFlag);
            }
            // 根据银企接口返回的集合处理抽离匹配
            logger.info("释放锁后执行匹配业务逻辑");
            Map<String, Object> matchMap = result.getMatchMap();
            logger.info("抽离匹配操作后，获得的匹配集合：{}", matchMap);
            List<Map<String,Object>> tdaParams = new ArrayList<>(16);
            List<String> billNoList = new ArrayList<>(16);
            if (Objects.nonNull(matchMap)) {
                // Updated details are matched only when both the detail set and its operate option
                // are present. They go to a one-off pooled task named matchbill_update that keeps
                // the request context.
                if (matchMap.containsKey("updatedetailSet") && matchMap.containsKey("updateOperateOption")) {
                    Set<DynamicObject> updatedetailSet = (Set<DynamicObject>) matchMap.get("updatedetailSet");
                    OperateOption updateOperateOption = (OperateOption) matchMap.get("updateOperateOption");
                    logger.info("抽离匹配操作后，获得的updatedetailSet：{}", updatedetailSet);
                    logger.info("抽离匹配操作后，获得的updateOperateOption：{}", updateOperateOption);
                    // 异步对更新的明细执行匹配
                    ThreadPools.executeOnceIncludeRequestContext("matchbill_update", new SyncMatchBillTask("matchbill", "bei_transdetail_cas", updatedetailSet.toArray(new DynamicObject[0]), updateOperateOption, "updatedetailSet"));
                    tdaParams.addAll(getTdaTransDetailSummaryParams(updatedetailSet));
                    billNoList.addAll(getTdaBigAmountSummaryParams(updatedetailSet));
                }
                List<Object> newSuccessPkIds = (List<Object>) matchMap.get("newSuccessPkIds");
                // New details additionally require a non-empty newSuccessPkIds list, whose ids are
                // passed on to the matching task.
                if (matchMap.containsKey("newDetailSet") && matchMap.containsKey("newOperateOption") && EmptyUtil.isNoEmpty(newSuccessPkIds)) {
                    Set<DynamicObject> newDetailSet = (Set<DynamicObject>) matchMap.get("newDetailSet");
                    OperateOption newOperateOption = (OperateOption) matchMap.get("newOperateOption");
                    logger.info("抽离匹配操作后，获得的newDetailSet：{}", newDetailSet);
                    logger.info("抽离匹配操作后，获得的newOperateOption：{}", newOperateOption);
                    logger.info("抽离匹配操作后，获得的newSuccessPkIds：{}", newSuccessPkIds);
                    // 异步对新增的明细执行匹配
                    Object[] newSuccessPkIdArr = newSuccessPkIds.toArray();
                    ThreadPools.executeOnceIncludeRequestContext("matchbill_new", new SyncMatchBillTask("matchbill", "bei_transdetail_cas", newDetailSet.toArray(new DynamicObject[0]), newOperateOption, "newDetailSet", newSuccessPkIdArr));
                    tdaParams.addAll(getTdaTransDetailSummaryParams(newDetailSet));
                    billNoList.addAll(getTdaBigAmountSummaryParams(newDetailSet));
                }
                // The summary services are called whenever matchMap exists, even when both
                // parameter lists are empty.
                invokeTdaSummaryService(tdaParams,billNoList);
            }
            return result;
        } else {
            // Without the lock, no bank call is made and the result holds only the lock message
            // and the account pk as billId.
            TransDetailResult result = new TransDetailResult();
            result.setErrMsg(new BeiBizResource().getTransDetail_Lock());
            result.setBillId((Long) bankAcct.getPkValue());
            return result;
        }
    }

    /**
     * 定时任务查询历史交易明细时，当天第一次查询设置强制从银行获取，并记录下载记录；
     * 早于当天的下载记录会先被清除。
     *
     * @param detailQueryInfo 交易明细查询信息
     */
    private void setIsDownloadFromBank(DetailQueryInfo detailQueryInfo) {
        boolean isSchedule = detailQueryInfo.isSchedule();
        boolean downloadFromBank = detailQueryInfo.isDownloadFromBank();
        // Only scheduled queries that are not already forced to download from the bank are
        // considered.
        if (isSchedule && !downloadFromBank) {
            //是否从银行获取
            Date endDate = detailQueryInfo.getEndDate();
            Date currentDate = DateUtils.getCurrentDate();
            // Applies only when the current date is after the query's end date, that is, when the
            // query is for history.
            if (currentDate.after(endDate)) {
                Long bankAcctId = detailQueryInfo.getBankAcct().getLong("id");
                Long currencyId = detailQueryInfo.getCurr().getLong("id");
                // 清除历史记录
                DeleteServiceHelper.delete("fcs_bankquerydetail", new QFilter[]{
                        new QFilter("type", "=", "0"),
                        new QFilter("account", "=", bankAcctId),
                        new QFilter("currency", "=", currencyId),
                        new QFilter("lastruntime", "<", DateUtils.getCurrentDate())
                });
                // 查询记录
                DynamicObject record = BusinessDataServiceHelper.loadSingle("fcs_bankquerydetail", "account,currency,lastruntime,runtimes",
                        new QFilter[]{
                                new QFilter("type", "=", "0"),
                                new QFilter("account", "=", bankAcctId),
                                new QFilter("currency", "=", currencyId)
                        });
                // 当前无记录，今天第一次查询，设置为从银行获取
                if (EmptyUtil.isEmpty(record)) {
                    logger.info("历史交易明细第一次查询设置强制从银行获取");
                    detailQueryInfo.setDownloadFromBank(true);
                    // 添加记录，防止多次查询
                    record = TmcDataServiceHelper.newDynamicObject("fcs_bankquerydetail");
                    record.set("account", bankAcctId);
                    record.set("currency", currencyId);
                    record.set("lastruntime", new Date());
                    record.set("type", "0");
                    SaveServiceHelper.save(new DynamicObject[]{record});
                }
            }
        }
    }

    /**
     * Both tda calls share one try, so if batchSummary throws, batchBigAmount is not called.
     * Errors are only logged, never rethrown to the download caller.
     */
    private void invokeTdaSummaryService(List<Map<String, Object>> tdaParams, List<String> billNoList) {
        try {
            logger.info("通过银企接口下载交易明细时调用tda微服务接口参数，tdaParams " + JSONArray.toJSONString(tdaParams));
            DispatchServiceHelper.invokeBizService("tmc", "tda", "transDetailSummaryService", "batchSummary", new Object[]{tdaParams});
            logger.info("通过银企接口下载交易明细时调用tda微服务接口参数，billNoList " + JSONArray.toJSONString(billNoList));
            DispatchServiceHelper.invokeBizService("tmc", "tda", "bigAmountSummaryService", "batchBigAmount", new Object[]{billNoList});
        }catch (Exception ex) {
            logger.error("通过银企接口下载交易明细时调用tda微服务报错：",ex);
        }
    }

    /**
     * Produces one billno per detail in the set's iteration order; duplicate bill numbers are
     * kept.
     */
    private List<String> getTdaBigAmountSummaryParams(Set<DynamicObject> detailSet) {
        return detailSet.stream().map(t -> t.getString("billno")).collect(Collectors.toList());
    }

    /**
     * Each detail yields a map of orgId and bizDate. The company may be a loaded reference or a
     * raw id, and both give the same id. Example: a detail of company 100 dated in March gives
     * orgId 100 and a bizDate such as "yyyy-MM-dd" formats it. An exception stops the loop, and
     * the maps built so far are returned.
     */
    private List<Map<String, Object>> getTdaTransDetailSummaryParams(Set<DynamicObject> detailSet) {
        List<Map<String,Object>> updateParams = new ArrayList<>(detailSet.size());
        try {
            for (DynamicObject transDetail : detailSet) {
                Map<String,Object> tdaParam = new HashMap<>(4);
                Object company = transDetail.get("company");
                if (company instanceof DynamicObject) {
                    tdaParam.put("orgId", ((DynamicObject) company).getLong("id"));
                } else {
                    tdaParam.put("orgId", transDetail.getLong("company"));
                }
                tdaParam.put("bizDate", DateUtils.formatString(transDetail.getDate("bizdate"),"yyyy-MM-dd"));
                updateParams.add(tdaParam);
            }
        }catch (Exception e) {
            logger.error("通过银企接口下载交易明细时获取参数报错：", e);
        }
        return updateParams;
    }

    /**
     * dateFlag is Date.compareTo of the begin date against DateUtils.getDataFormat(now, true), so
     * it is -1, 0 or 1. Example: currency pk 7 with a begin date before that value gives the key
     * "op_batchbalance7-1". Past, current and future queries therefore lock separately.
     */
    @Override
    public BalanceResult queryBatchBalance(BalanceQueryInfo balanceQueryInfo, DynamicObject... queryRequestRecord) {
        DynamicObject accountBank = balanceQueryInfo.getBankAcct();
        String curFlag = balanceQueryInfo.getCurrency() == null ? "0" : balanceQueryInfo.getCurrency().getPkValue().toString();
        Date beginDate = balanceQueryInfo.getBalanceQueryParam().getBeginDate();
        Date curDate = new Date();
        int dateFlag = beginDate.compareTo(DateUtils.getDataFormat(curDate, true));
        return getLock(queryRequestRecord, "bd_accountbanks", accountBank.getLong("id"), "op_batchbalance" + curFlag + dateFlag, new GetLockCallback<BalanceResult>() {
            @Override
            public BalanceResult success(Long id) {
                // Any failure is rethrown as BEBizException with ONLINEQUERY_ERROR and the
                // original message. getLock still releases the lock in its finally block.
                try {
                    IEBService<BalanceResult> service = EBServiceFactory.getBatchBalanceService(balanceQueryInfo);
                    BalanceResult result = EBServiceExecutorFactory.getEBServiceExecutor(EBOperateTypeEnum.QUERY_BALANCE).execute(service);
                    return result;
                } catch (Exception e) {
                    throw new BEBizException(new BeErrorCode().ONLINEQUERY_ERROR(), new String[]{e.getMessage()});
                }
            }
            @Override
            public BalanceResult fail(Long id) {
                BalanceResult result = new BalanceResult();
                result.setErrMsg(new BeiBizResource().getBatchBalance_Lock());
                result.setBillId(id);
                return result;
            }
        });
    }

    @Override
    public ElecReceiptResult downReceipt(ReceiptQueryParam receiptQueryParam) {
        // The query info is filled from the parameter's account and currency, with the creating
        // org of the bank account and the fixed entity bei_elecreceipt, before the receipt service
        // is built.
        ReceiptQueryInfo queryInfo = new ReceiptQueryInfo(receiptQueryParam);
        queryInfo.setBankAcct(receiptQueryParam.getAccountBank());
        queryInfo.setCurrency(receiptQueryParam.getCurrency());
        queryInfo.setOrgId(TmcAccountHelper.getCreateOrgByBankAcct(receiptQueryParam.getAccountBank()));
        queryInfo.setEntityName("bei_elecreceipt");
        IEBService<ElecReceiptResult> service = EBServiceFactory.getElecReceiptService(queryInfo);
        return EBServiceExecutorFactory.getEBServiceExecutor(EBOperateTypeEnum.QUERY_ELE_RECEIPT).execute(service);
    }

    @Override
    public EBGetLoginListResult getBankLoginList(DynamicObject bankAcct) {
        IEBService<EBGetLoginListResult> service = EBServiceFactory.getLoginListService(bankAcct);
        return EBServiceExecutorFactory.getEBServiceExecutor(EBOperateTypeEnum.GET_LOGIN_LIST).execute(service);
    }

    /**
     * isDelete is passed straight to the factory; single-account and multi-account sync both use
     * the SYNC_ACCT executor.
     */
    @Override
    public EBResult syncBankAcct(DynamicObject bankAcct, boolean isDelete) {
        IEBService<EBResult> service = EBServiceFactory.syncBankAcct(bankAcct, isDelete);
        return EBServiceExecutorFactory.getEBServiceExecutor(EBOperateTypeEnum.SYNC_ACCT).execute(service);
    }

    @Override
    public EBResult syncBankAccts(List<DynamicObject> bankAccts, boolean isDelete) {
        IEBService<EBResult> service = EBServiceFactory.syncBankAccts(bankAccts, isDelete);
        return EBServiceExecutorFactory.getEBServiceExecutor(EBOperateTypeEnum.SYNC_ACCT).execute(service);
    }

    /**
     * The electronic-balance methods below differ only in the factory method and the
     * EBOperateTypeEnum constant that selects their executor.
     */
    @Override
    public ElecBalanceResult queryElecBalance(ElecBalanceQueryParam queryParam) {
        IEBService<ElecBalanceResult> service = EBServiceFactory.getElecBalanceQueryService(queryParam);
        return EBServiceExecutorFactory.getEBServiceExecutor(EBOperateTypeEnum.QUERY_ELECBALANCE).execute(service);
    }

    @Override
    public ElecBalanceResult queryElecBalanceAcc(ElecBalanceAccQueryParam queryParam) {
        IEBService<ElecBalanceResult> service = EBServiceFactory.getElecBalanceAccQueryService(queryParam);
        return EBServiceExecutorFactory.getEBServiceExecutor(EBOperateTypeEnum.QUERY_ELECBALANCE_ACC).execute(service);
    }

    @Override
    public ElecBalanceResult commitBeElecBalanceAcc(BalanceReconciliationParam commitBeParam) {
        IEBService<ElecBalanceResult> service = EBServiceFactory.getElecBalanceAccCommitBeService(commitBeParam);
        return EBServiceExecutorFactory.getEBServiceExecutor(EBOperateTypeEnum.QUERY_ELECBALANCE_ACC_COMMITBE).execute(service);
    }

    @Override
    public ElecBalanceResult feedBackElecBalanceAcc(UpdateBalanceReconciliationParam feedBackParam) {
        IEBService<ElecBalanceResult> service = EBServiceFactory.getElecBalanceAccFeedBackService(feedBackParam);
        return EBServiceExecutorFactory.getEBServiceExecutor(EBOperateTypeEnum.QUERY_ELECBALANCE_ACC_FEEDBACK).execute(service);
    }

    @Override
    public ElecBalanceResult syncElecBalanceAcc(QueryBalanceReconciliationParam queryParam) {
        IEBService<ElecBalanceResult> service = EBServiceFactory.getElecBalanceAccSyncService(queryParam);
        return EBServiceExecutorFactory.getEBServiceExecutor(EBOperateTypeEnum.QUERY_ELECBALANCE_ACC_SYNC).execute(service);
    }



    @Override
    public ElecBalanceResult matchElecBalance(DynamicObject elecBalanceBill, Boolean isMatch) {
        IEBService<ElecBalanceResult> service = EBServiceFactory.getMatchElecBalanceService(elecBalanceBill, isMatch);
        return EBServiceExecutorFactory.getEBServiceExecutor(EBOperateTypeEnum.MATCH_ELECBALANCE).execute(service);
    }



    @Override
    public ELecStatementResult downElecStatement(ElecStatementPram info) {
        IEBService<ELecStatementResult> service = EBServiceFactory.getElecStatementService(info);
        return EBServiceExecutorFactory.getEBServiceExecutor(EBOperateTypeEnum.QUERY_OFDSTATEMENT).execute(service);
    }

    /**
     * success is invoked while the lock is held, and fail when it was not acquired; both receive
     * the id that was locked.
     */
    interface GetLockCallback<R> {
        R success(Long id);

        R fail(Long id);
    }

    /**
     * Each callback receives only the subset of ids that landed in its outcome and returns results
     * for those ids.
     */
    interface GetBatchLockCallback<R> {
        List<R> success(List<Long> idList);

        List<R> fail(List<Long> idList);
    }

    /**
     * Not-acquired ids are reported through fail first, then acquired ids through success, and
     * results are appended in that order. Example: ids 1, 2 and 3 with 2 locked elsewhere call
     * fail([2]), then success([1, 3]), and release 1 and 3. Because batchRequest returns a map
     * keyed by id string, duplicate ids collapse into one key.
     */
    private <R> List<R> getBatchLock(String entityName, List<Long> idList, String lockKey, GetBatchLockCallback<R> callback) {
        List<R> resultList = new ArrayList<>(idList.size());
        List<String> requestIds = new ArrayList<>(10);
        List<Long> requestFailIds = new ArrayList<>(10);
        List<String> idStrList = idList.stream().map(String::valueOf).collect(Collectors.toList());
        // 批量锁
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(idStrList, entityName, lockKey);
        try {
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(Long.valueOf(key));
                }
            }
            if (requestFailIds.size() > 0) {
                logger.info("获取互斥锁失败, entityName:{}, idList:{}, lockKey:{}", entityName, JSON.toJSONString(requestFailIds), lockKey);
                List<R> failResultList = callback.fail(requestFailIds);
                resultList.addAll(failResultList);
            }
            if (requestIds.size() > 0) {
                logger.info("获取互斥锁成功, entityName:{}, idList:{}, lockKey:{}", entityName, JSON.toJSONString(requestIds), lockKey);
                List<Long> successIdList = requestIds.stream().map(Long::valueOf).collect(Collectors.toList());
                List<R> successResultList = callback.success(successIdList);
                resultList.addAll(successResultList);
            }
        } finally {
            // Runs even if a callback throws, and releases only the ids that were acquired.
            MutexServiceHelper.batchRelease(requestIds, entityName, lockKey);
        }
        return resultList;
    }

    /**
     * The query-request record is marked QUERYING only after the lock is acquired. The lock is
     * released in finally only if it was taken, so a failed request never releases someone else's
     * lock.
     */
    private <R> R getLock(DynamicObject[] queryRequestRecord, String entityName, Long id, String lockKey, GetLockCallback<R> callback) {
        boolean isLock = MutexServiceHelper.requestWithLostTime(String.valueOf(id), entityName, lockKey);
        try {
            if (isLock) {
                logger.info("获取互斥锁成功, entityName:{}, idList:{}, lockKey:{}", entityName, id, lockKey);
                if (EmptyUtil.isNoEmpty(queryRequestRecord)) {
                    queryRequestRecord[0].set("status", QueryRequestStatusEnum.QUERYING.getValue());
                    queryRequestRecord[0].set("publishtime", new Date());
                }
                return callback.success(id);
            } else {
                logger.info("获取互斥锁失败, entityName:{}, idList:{}, lockKey:{}", entityName, id, lockKey);
                return callback.fail(id);
            }
        } finally {
            if (isLock) {
                MutexServiceHelper.release(String.valueOf(id), entityName, lockKey);
            }
        }
    }


    /**
     * Single pay is on only when an enabled cas_extend_config entry numbered
     * bei.bankpaybill.singlepay, read from cache, has configvalue "true". A missing entry or any
     * other value keeps batch payment.
     */
    private boolean useSinglePay() {
        QFilter payWriteNumber = new QFilter("number", "=", "bei.bankpaybill.singlepay");
        QFilter enable = new QFilter("enable", "=", "1");
        DynamicObject conFig = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config", "configvalue", new QFilter[]{payWriteNumber, enable});
        return conFig != null && "true".equals(conFig.getString("configvalue"));
    }

}
