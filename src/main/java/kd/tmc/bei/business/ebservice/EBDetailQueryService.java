/*
 * Downloads bank transaction details for a set of bank accounts through the bank service facade
 * and reconciles the local records with what comes back. downTransDetails loads the accounts, runs
 * them in batches on MultiThreadOperationExecutor and calls downDetails for each account, with
 * either the one requested currency or every currency on the account. downDetails pages through
 * the results of each currency and adds each page's result to the shared results list. Afterwards
 * it either removes local bank-sourced details the bank no longer reports, through
 * deleteNoExistDetail, or, when progress is 0, queues an async retry task or records an error
 * result.
 */
package kd.tmc.bei.business.ebservice;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.sdk.tmc.bei.extpoint.transdetail.IDeleteTransDetail;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.helper.TransDetailHelper;
import kd.tmc.bei.business.opservice.param.DetailQueryParam;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.fbp.common.compare.concurrent.MultiThreadOperationExecutor;
import kd.tmc.fbp.common.constant.InvocationTaskVO;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;
import kd.tmc.fbp.webapi.ebentity.biz.detail.Detail;

/**
 * 银企联业务服务 查询明细
 */
public class EBDetailQueryService {

    private static final Log logger = LogFactory.getLog(EBDetailQueryService.class);

    /**
     * Written from several batch threads through downDetails, hence the synchronized wrapper; it
     * holds one entry per page result plus one per async progress-0 failure.
     */
    List<TransDetailResult> results;

    private DetailQueryParam detailQueryParam;


    public EBDetailQueryService(DetailQueryParam detailQueryParam) {
        this.detailQueryParam = detailQueryParam;
        results = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * Leaves both fields null. downTransDetails and deleteNoExistDetail dereference
     * detailQueryParam and downDetails adds to results, so an instance made this way cannot run
     * them.
     */
    public EBDetailQueryService() {
    }

    public List<TransDetailResult> downTransDetails() {
        // 下载明细服务
        List<Long> bankAcctIds = this.detailQueryParam.getIdList();
        DynamicObject[] bankAccts = BusinessDataServiceHelper.load(bankAcctIds.toArray(),
                EntityMetadataCache.getDataEntityType("bd_accountbanks"));
        List<DynamicObject> bankAcctList = Arrays.stream(bankAccts).collect(Collectors.toList());

        // 多线程分批处理银行账户
        MultiThreadOperationExecutor multiThreadOperationExecutor = new MultiThreadOperationExecutor();
        // The callback handles each account of its batch in turn. The value it returns to the
        // executor is the full account list, and the method's own result is the shared results
        // list, not anything from the executor.
        multiThreadOperationExecutor.doBatchOperation(bankAcctList, 8, dataList -> {
                    for (DynamicObject accountBank : dataList) {
                        logger.info("\u5f53\u524d\u4e0b\u8f7d\u4ea4\u6613\u660e\u7ec6\u7ebf\u7a0b\uff1a{}\uff0c\u94f6\u884c\u8d26\u53f7\uff1a{}", Thread.currentThread().getName(), accountBank.get("number"));
                        DynamicObjectCollection currencies = new DynamicObjectCollection();
                        // A currency set on the parameter limits every account to that one
                        // currency; otherwise each entry of the account's currency collection
                        // supplies its fbasedataid base data.
                        if (detailQueryParam.getCurr() != null) {
                            currencies.add(this.detailQueryParam.getCurr());
                        } else {
                            // 遍历所有的币种，分币种分页下载
                            for (DynamicObject currency : accountBank.getDynamicObjectCollection("currency")) {
                                currencies.add(currency.getDynamicObject("fbasedataid"));
                            }
                        }
                        downDetails(accountBank, currencies);
                    }
                    return bankAcctList;
                }
        );
        return results;
    }

    private void downDetails(DynamicObject accountBank, DynamicObjectCollection currencies) {
        // Gathers retry tasks across all currencies of this account so they are submitted in one
        // call at the end.
        List<InvocationTaskVO> taskVoList = new ArrayList(0);

        currencyLoop:
        for (DynamicObject currency : currencies) {
            // 交易明细 本批次下载的detailIds集合
            List<String> detailIds = new ArrayList();
            // Both lists are reset for each currency and fill up across all its pages, because the
            // delete step compares against the full result of the date range.
            List<String> uniqueSeqIds = new ArrayList();
            // 明细查询参数
            DetailQueryInfo detailQueryInfo = new DetailQueryInfo();
            // 账户
            detailQueryInfo.setIdList(this.detailQueryParam.getIdList());
            // 开始时间
            detailQueryInfo.setBeginDate(this.detailQueryParam.getBeginDate());
            // 结束时间
            detailQueryInfo.setEndDate(this.detailQueryParam.getEndDate());
            // 是否异步
            detailQueryInfo.setAsyncTask(this.detailQueryParam.isAsyncTask());
            detailQueryInfo.setDownloadFromBank(this.detailQueryParam.isDownloadFromBank());
            detailQueryInfo.setSchedule(this.detailQueryParam.isSchedule());
            // 本次请求的progress标识
            int progress = 0;
            // 本次请求此次下载的交易明细总条数
            int totalCount = 0;
            // The loop ends only through the break below or when the bank service changes the
            // success or last-page state held on detailQueryInfo, so each call must move that
            // state forward. A null result changes nothing here, and the loop simply calls again.
            while (detailQueryInfo.isSuccess() && !detailQueryInfo.isLastPage()) {
                // 币种放在明细查询参数中
                detailQueryInfo.setBankAcct(accountBank);
                detailQueryInfo.setCurr(currency);
                detailQueryInfo.setOrgId(TmcAccountHelper.getCreateOrgByBankAcct(accountBank));
                // 发起请求
                TransDetailResult transDetailResult = EBServiceFacadeFactory.getBankService().downTransDetails(detailQueryInfo);
                // 若请求结果超时，重抛一次查询任务
                if (detailQueryInfo.isDownloadFromBank() && transDetailResult != null && transDetailResult.isTimeOut()) {
                    // 标记为不下载银行流水
                    detailQueryInfo.setDownloadFromBank(false);
                    // 页面回溯一页
                    detailQueryInfo.setPageNum(detailQueryInfo.getPageNum() - 1);
                    // 获取账户明细
                    transDetailResult = EBServiceFacadeFactory.getBankService().downTransDetails(detailQueryInfo);
                    // The repeat call ran with bank download off and with pageNum one lower; the
                    // flag is restored so later pages download from the bank again.
                    detailQueryInfo.setDownloadFromBank(true);
                }
                if (Objects.nonNull(transDetailResult)) {
                    // 本次请求此次下载的交易明细总条数
                    totalCount = transDetailResult.getTotalCount();
                    // Overwritten on every page, so the checks after the loop see the values of
                    // the last non-null result.
                    progress = transDetailResult.getProgress();
                    // 组装多线程返回结果
                    this.results.add(transDetailResult);
                    // ebg执行明细查询后，根据progress标识判断
                    if (progress == 0) {
                        // 未在下载，直接进入下个币种循环
                        logger.info("\u5f53\u524d\u5e01\u79cd {} \u672a\u5728\u4e0b\u8f7d\uff0c\u76f4\u63a5continue\u8fdb\u5165\u4e0b\u6b21\u5e01\u79cd\u5faa\u73af\u3002", currency == null ? null : currency.get("number"));
                        // A progress of 0 ends this currency's paging. The delete check after the
                        // loop is skipped, and the progress-0 branch further down queues the retry
                        // task or records the error result.
                        break;
                    }

                    // Unique sequence numbers are gathered only from pages that also returned
                    // detail ids, and blank ones are skipped.
                    if (!CollectionUtils.isEmpty(transDetailResult.getDetailIds())) {
                        // 所有的detailIds
                        detailIds.addAll(transDetailResult.getDetailIds());
                        for (Detail detail : transDetailResult.getDetails()) {
                            if (EmptyUtil.isNoEmpty(detail.getUniqueSeq())) {
                                uniqueSeqIds.add(detail.getUniqueSeq());
                            }
                        }
                    }
                }
            }
            logger.info("\u5faa\u73af\u7ed3\u675f\uff1adetailQueryInfo.isSuccess() = {}, detailQueryInfo.isLastPage() = {}", detailQueryInfo.isSuccess(), detailQueryInfo.isLastPage());
            // 处理删除本地系统中没有的记录
            if (progress != 0 && !CollectionUtils.isEmpty(detailIds)) {
                // totalCount为本批次交易明细的总数量，判断去重后集合的size和totalCount是否相等
                Set<String> checkRepeat = new HashSet<>(detailIds.size());
                // totalCount from the last page must equal the number of distinct ids. With
                // totalCount 5 and ids a,b,c,c,d the set has 4, and the exception skips the
                // remaining currencies of this account and any queued retry tasks.
                checkRepeat.addAll(detailIds);
                // totalCount 原始 == 去重后的集合size ? 不一致就抛异常
                if (totalCount != checkRepeat.size()) {
                    logger.info(" transDetail[detailIds] from ebg is repeated ");
                    throw new KDBizException("transDetail[detailIds] from ebg is repeated");
                }
                // Reached only when progress is not 0 and ids came back.
                deleteNoExistDetail(accountBank, currency, detailIds, uniqueSeqIds);
            }else{
                logger.info("detailIds is empty");
            }

            // progress starts at 0 and changes only on a non-null result, so a currency whose loop
            // never got one is also handled here as progress 0.
            if (0 == progress) {
                // 本次下载时是否异步调用
                if (!detailQueryInfo.isAsyncTask()) {
                    logger.info("\u4e0b\u8f7d\u4ea4\u6613\u660e\u7ec6\u67e5\u8be2\u53c2\u6570\u8fdb\u884c\u4e86\u91cd\u8bd5,\u8c03\u7528fbp:asyncInvocationTaskService");
                    // 传了重试机制，异步任务调用下载
                    InvocationTaskVO taskVo = new InvocationTaskVO();
                    taskVo.setAppId("bei");
                    taskVo.setCloudId("tmc");
                    taskVo.setServiceName("TransDetailAsyncService");
                    taskVo.setMethodName("asyncExecute");
                    // 最大失败次数，若超过该值，任务将失败
                    taskVo.setMaxRetryCount(10);

                    List<String> params = new ArrayList<>(0);
                    // The task parameters are the JSON texts of the account pk, currency pk, begin
                    // date and end date, in that order.
                    String accountBanksJson = JSON.toJSONString(detailQueryInfo.getBankAcct().getPkValue());
                    params.add(accountBanksJson);
                    String currJson = JSON.toJSONString(detailQueryInfo.getCurr().getPkValue());
                    params.add(currJson);
                    String startDateJson = JSON.toJSONString(detailQueryInfo.getBeginDate());
                    params.add(startDateJson);
                    String endDateJson = JSON.toJSONString(detailQueryInfo.getEndDate());
                    params.add(endDateJson);

                    taskVo.setParams(params);
                    taskVoList.add(taskVo);
                } else {
                    // 异步任务中 progress=0 直接结束，提示
                    TransDetailResult result = new TransDetailResult();
                    // In async mode no retry is queued; the failure is reported as a result tied
                    // to the account pk.
                    result.setBillId((Long) accountBank.getPkValue());
                    result.setErrMsg(ResManager.loadKDString("\u5f02\u6b65\u8c03\u7528\u5931\u8d25\uff0c\u94f6\u4f01\u4e91\u8fd4\u56de\u7684progress\u6807\u8bc6\u4e3a0\u3002", "TransDetailDownService_2", "tmc-bei-business"));
                    this.results.add(result);
                }
            }
        }
        if (taskVoList.size() > 0) {
            // One submission carries every retry task gathered for this account.
            DispatchServiceHelper.invokeBizService("tmc", "fbp", "asyncInvocationTaskService", "submit", taskVoList.toArray());
        }
    }


    /**
     * 删除服务器没有返回的明细, 仅删除标志为信息来自bank的明细
     *
     * @param bankAcct     银行账户
     * @param currency     币种
     * @param detailIds    本批次下载的detailIds
     * @param uniqueSeqIds 本批次下载的唯一序号
     */
    public void deleteNoExistDetail(DynamicObject bankAcct, DynamicObject currency, List<String> detailIds,  List<String> uniqueSeqIds) {

        // 查询 查询开始日期>= 交易明细记录date<= 查询结束日期 and detailId not in detailIds and 来源=来自银行
        QFilter filter = new QFilter("accountbank.id", "=", bankAcct.getLong("id"))
                .and(new QFilter("currency.id", "=", currency.getLong("id")))
                .and(new QFilter("bizdate", ">=", this.detailQueryParam.getBeginDate()))
                .and(new QFilter("bizdate", "<=", this.detailQueryParam.getEndDate()))
                .and(new QFilter("detailid", "not in", detailIds))
                .and(new QFilter("datasource", "=", "frombank"));
        // Details whose unique sequence number was returned are kept as well; with no sequence
        // numbers, only detail ids decide.
        if (uniqueSeqIds.size() > 0){
            logger.info("deleteNoExistDetail uniqueSeqIds size is not null");
            filter = filter.and(new QFilter("uniqueseq", "not in", uniqueSeqIds));
        }

        PluginProxy<IDeleteTransDetail> pluginProxy = PluginProxy.create(IDeleteTransDetail.class, "kd.sdk.tmc.bei.extpoint.transdetail.IDeleteTransDetail");
        // Each non-empty filter from the IDeleteTransDetail extension point is joined with AND, so
        // extensions can only shrink the set of records touched.
        List<QFilter> extFilters = pluginProxy.callReplace(extPoint -> extPoint.getQfilterCanDelete());
        if (extFilters != null && extFilters.size() > 0) {
            for (QFilter extFilter : extFilters) {
                if (EmptyUtil.isNoEmpty(extFilter)) {
                    filter = filter.and(extFilter);
                }
            }
        }
        //需要查询的明细字段
        String selectProp = "id,errortype,errormsg,ismatchereceipt,isdowntobankstate,isdownbankjournal," +
                "receredtype,claimnoticebillno,istransdown,istransup,isbankwithholding,isreced";
        // Only the listed fields are loaded, and the records marked below are saved from this
        // partial load.
        DynamicObject[] details = TmcDataServiceHelper.load("bei_transdetail_cas", selectProp, filter.toArray());

        if (details.length > 0) {
            // 先查出明细是否已被关联,若已经关联则只更新对应的状态和返回的消息,若没有关联引用则执行删除操作
            List<DynamicObject> toUpdateList = Arrays.stream(details).filter(t -> !TransDetailHelper.noneBusiness(t))
                    .map(t -> {
                        t.set("errortype", "D");
                        t.set("errormsg",
                                ResManager.loadKDString("\u6700\u8fd1\u4e00\u6b21\u4e0b\u8f7d\u4ea4\u6613\u660e\u7ec6\uff0c\u94f6\u884c\u8fd4\u56de\u7ed3\u679c\u4e0d\u5305\u542b\u8be5\u7b14\u660e\u7ec6\uff0c\u8be5\u7b14\u4ea4\u6613\u660e\u7ec6\u5df2\u5173\u8054\u4e1a\u52a1\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\u3002",
                                        "EBDetailQueryService_0", "tmc-bei-business"));
                        return t;

                    }).collect(Collectors.toList());

            // The other records are deleted by primary key. noneBusiness is evaluated once per
            // record for each of the two lists.
            List<Object> toDelete = Arrays.stream(details).filter(t -> {
                return TransDetailHelper.noneBusiness(t);
            }).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(toDelete)) {
                IDataEntityType dt = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
                DeleteServiceHelper.delete(dt, toDelete.toArray());
            }
            if (!CollectionUtils.isEmpty(toUpdateList)) {
                // Saved after the deletes have run.
                TmcDataServiceHelper.save(toUpdateList.toArray(new DynamicObject[0]));
            }
        }else{
            logger.info("deleteNoExistDetail is empty");
        }
    }
}
