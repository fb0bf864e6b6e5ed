/*
 * Downloads bank transaction details for a set of bank accounts over a date range and records the
 * outcome of each request, one request per account currency. AccountBankHelper decides, for each
 * account, whether to query and from which date. QueryRequestRecordHelper builds the request
 * record, and the bank service then pages through the results. EBDetailQueryService removes stored
 * details that the download no longer contains. Each request record is marked SUCCESS or FAILED
 * after its download, and task progress is reported after each account.
 */
package kd.tmc.bei.business.task.transdetail;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.bean.AccountPredictDateResult;
import kd.tmc.bei.business.ebservice.EBDetailQueryService;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.business.helper.QueryRequestRecordHelper;
import kd.tmc.bei.business.opservice.param.DetailQueryParam;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.bei.common.enums.ExecuteWayEnum;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;
import kd.tmc.bei.common.enums.QueryTypeEnum;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;
import kd.tmc.fbp.webapi.ebentity.biz.detail.Detail;

public class QueryTransDetailTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(QueryTransDetailTask.class);

    @Override
    public void execute(RequestContext context, Map<String, Object> map) throws KDException {
        logger.info("当前任务id" + this.taskId);
        // Registers the scheduler's task id as a manual transaction-detail query; the same id is
        // then stamped on every request record built below.
        QueryRequestRecordHelper.saveQueryTaskInfo(Long.parseLong(this.taskId), QueryTypeEnum.TRANSDETAIL.getValue(), ExecuteWayEnum.HAND.getValue());
        List<Long> accountid = (List<Long>) map.get("accountid");
        // Both dates arrive in the map as strings and must match the year-month-day pattern given
        // here.
        Date beginDate = DateUtils.stringToDate((String) map.get("startdate"), "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate((String) map.get("enddate"), "yyyy-MM-dd");
        // The context parameter is replaced by the one serialized as JSON under the RequestContext
        // key.
        context = JSONObject.parseObject((String) map.get("RequestContext"), RequestContext.class);

        Map<Object, DynamicObject> accountBanks = BusinessDataServiceHelper.loadFromCache(accountid.toArray(),
                MetadataServiceHelper.getDataEntityType("bd_accountbanks"));
        List<AccountPredictDateResult> results = AccountBankHelper.computerByAcctBanks(BankFuncEnum.QUERY.getValue(),
                accountBanks.values(), beginDate, endDate);
        // The progress divisor is the number of loaded accounts, while the loop below runs over
        // the computed results.
        int size = accountBanks.size();
        int progress = 0;
        for (AccountPredictDateResult accountResult : results) {
            DynamicObject accountBank = accountResult.getAccountBank();
            // The condition reduces to isChange() or not isPermit(). An account whose predicted
            // date changed is queried from that date, and one not permitted is queried from the
            // requested begin date. A permitted, unchanged account is skipped but still counted
            // for progress.
            if (accountResult.isChange() || (!accountResult.isPermit() && !accountResult.isChange())) {
                Date startDate = accountResult.isChange() ? accountResult.getPredictDate() : beginDate;
                for (DynamicObject currency : accountBank.getDynamicObjectCollection("currency")) {
                    DynamicObject queryRequestRecord = QueryRequestRecordHelper.buildQueryRequestRecord(
                            Collections.singletonList(accountBank), currency.getDynamicObject("fbasedataid"),
                            startDate, endDate, Long.parseLong(this.taskId));
                    // Only records that come back in NOSTART status are downloaded; any other
                    // status leaves the currency unqueried and unsaved in this pass.
                    if (!QueryRequestStatusEnum.NOSTART.getValue().equals(queryRequestRecord.getString("status"))) {
                        continue;
                    }
                    DetailQueryInfo detailQueryInfo = new DetailQueryInfo();
                    detailQueryInfo.setBankAcct(accountBank);
                    detailQueryInfo.setBeginDate(startDate);
                    detailQueryInfo.setEndDate(endDate);
                    detailQueryInfo.setCurr(currency.getDynamicObject("fbasedataid"));
                    // The download runs synchronously, straight from the bank, and is marked as
                    // not scheduled; the request id ties the bank calls to the saved record.
                    detailQueryInfo.setAsyncTask(false);
                    detailQueryInfo.setDownloadFromBank(true);
                    detailQueryInfo.setSchedule(false);
                    detailQueryInfo.setRequestId(queryRequestRecord.getLong("requestid"));
                    // errorMsg stays empty unless a bank result or an exception supplies one, and
                    // the finally block uses it to choose between SUCCESS and FAILED.
                    String errorMsg = "";
                    try {
                        List<String> detailIds = new ArrayList<>(10);
                        List<String> uniqueSeqIds = new ArrayList<>(10);
                        int totalCount = 0;
                        int resultProgress = 0;
                        // Each pass fetches one page; the loop also stops once the service marks
                        // the query unsuccessful or the last page reached.
                        while (detailQueryInfo.isSuccess() && !detailQueryInfo.isLastPage()) {
                            // 循环执行下载动作
                            TransDetailResult transDetailResult = EBServiceFacadeFactory.getBankService().downTransDetails(detailQueryInfo, queryRequestRecord);
                            // On a bank timeout the call is repeated once with bank download
                            // switched off and the page number lowered by one. The flag is then
                            // turned back on, so the next page is again requested from the bank.
                            if (detailQueryInfo.isDownloadFromBank() && transDetailResult != null && transDetailResult.isTimeOut()) {
                                detailQueryInfo.setDownloadFromBank(false);
                                detailQueryInfo.setPageNum(detailQueryInfo.getPageNum() - 1);
                                transDetailResult = EBServiceFacadeFactory.getBankService().downTransDetails(detailQueryInfo, queryRequestRecord);
                                detailQueryInfo.setDownloadFromBank(true);
                            }
                            // A null result keeps the previous error, total and progress, so a
                            // null on the first page leaves progress at zero and ends the loop
                            // below.
                            if (transDetailResult != null) {
                                errorMsg = transDetailResult.getErrMsg();
                                totalCount = transDetailResult.getTotalCount();
                                resultProgress = transDetailResult.getProgress();
                            }
                            // A zero progress value or an empty page ends the loop. The detail ids
                            // and the unique sequence ids are both collected across pages.
                            if (resultProgress != 0 && transDetailResult != null && !CollectionUtils.isEmpty(transDetailResult.getDetailIds())) {
                                detailIds.addAll(transDetailResult.getDetailIds());
                                // Details without a unique sequence are left out of uniqueSeqIds,
                                // so it can be shorter than detailIds.
                                uniqueSeqIds.addAll(transDetailResult.getDetails().stream().filter(e -> EmptyUtil.isNoEmpty(e.getUniqueSeq()))
                                        .map(Detail::getUniqueSeq).collect(Collectors.toList()));
                            } else {
                                if (resultProgress == 0) {
                                    logger.info("当前币别未在下载，直接跳出。");
                                }
                                break;
                            }
                        }
                        logger.info("循环结束：detailQueryInfo.isSuccess() = {}, detailQueryInfo.isLastPage() = {}",
                                detailQueryInfo.isSuccess(), detailQueryInfo.isLastPage());
                        // Nothing is deleted when no detail ids were gathered, so an empty
                        // download never clears stored details.
                        if (!CollectionUtils.isEmpty(detailIds)) {
                            // 检查查询结果records.id 是否重复
                            Set<String> checkRepeat = new HashSet(detailIds.size());
                            checkRepeat.addAll(detailIds);
                            // The total reported by the service must equal the number of distinct
                            // ids. A total of 5 with ids a, b, b, c, d gives 4 distinct and fails,
                            // as does any other gap between the total and the gathered ids.
                            if (totalCount != checkRepeat.size()) {
                                logger.info(" transDetail[detailIds] from ebg is repeated ");
                                throw new KDBizException("transDetail[detailIds] from ebg is repeated");
                            }
                            DetailQueryParam detailQueryParam = new DetailQueryParam();
                            detailQueryParam.setBeginDate(startDate);
                            detailQueryParam.setEndDate(endDate);
                            // With the ids complete, details stored for this account, currency and
                            // date range that are absent from the download are removed.
                            new EBDetailQueryService(detailQueryParam).deleteNoExistDetail(
                                    detailQueryInfo.getBankAcct(), detailQueryInfo.getCurr(), detailIds, uniqueSeqIds);
                        } else {
                            logger.info("detailIds is empty");
                        }
                    } catch (Exception e) {
                        logger.error("queryTransDetail Exception:", e);
                        errorMsg = e.getMessage();
                        // Only a KDBizException, such as the duplicate-id check above, leaves the
                        // task. Other exceptions are recorded on the request, and the loop moves
                        // on to the next currency.
                        if (e instanceof KDBizException) {
                            throw e;
                        }
                    } finally {
                        if (EmptyUtil.isNoEmpty(errorMsg)) {
                            queryRequestRecord.set("status", QueryRequestStatusEnum.FAILED.getValue());
                            // The exception column keeps at most 253 characters: a 300-character
                            // message becomes its first 250 characters plus three dots, while
                            // exception_tag keeps the full text.
                            queryRequestRecord.set("exception", errorMsg.length() > 255 ? errorMsg.substring(0, 250) + "..." : errorMsg);
                            queryRequestRecord.set("exception_tag", errorMsg);
                        } else {
                            queryRequestRecord.set("status", QueryRequestStatusEnum.SUCCESS.getValue());
                        }
                    }
                    // Reached only when no exception leaves the try block, so a rethrown
                    // KDBizException stops the task before this record is saved.
                    SaveServiceHelper.save(new DynamicObject[]{queryRequestRecord});
                }
            }
            progress++;
            // Reports an integer percentage of accounts done; for example, 2 of 3 accounts reports
            // 66.
            this.feedbackProgress(progress * 100 / size);
        }
    }
}
