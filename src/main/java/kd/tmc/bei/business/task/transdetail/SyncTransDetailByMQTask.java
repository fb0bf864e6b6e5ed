/*
 * Prepares scheduled transaction-detail queries for a list of bank accounts and publishes each one
 * as a queue message rather than downloading inline. It registers a new query task and builds one
 * request record per account currency, starting from the dates computed by AccountBankHelper. Each
 * record is checked against pending requests for the same account and currency. New records and
 * the pending ones returned by that check are written in a new transaction. Afterwards, each new
 * record still in NOSTART status with a single account is published to the kd.tmc.bei.detail
 * queue.
 */
package kd.tmc.bei.business.task.transdetail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.bean.AccountPredictDateResult;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.business.helper.QueryRequestRecordHelper;
import kd.tmc.bei.common.enums.ExecuteWayEnum;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;
import kd.tmc.bei.common.enums.QueryTypeEnum;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SyncTransDetailByMQTask {

    private static final Log logger = LogFactory.getLog(SyncTransDetailByMQTask.class);

    public void execute(Map<String, Object> params) {
        // The task id is generated here rather than taken from a scheduler, and is stamped on
        // every request record built below.
        long taskId = DB.genLongId("t_bei_querytask");
        logger.info("当前任务id：" + taskId);
        QueryRequestRecordHelper.saveQueryTaskInfo(taskId, QueryTypeEnum.TRANSDETAIL.getValue(), ExecuteWayEnum.SCHEDULE.getValue());
        List<Long> accountid = (List<Long>) params.get("accountid");
        // Unlike the manual download task, this one needs the dates already present in the map as
        // Date objects.
        Date beginDate = (Date) params.get("startdate");
        Date endDate = (Date) params.get("enddate");

        Map<Object, DynamicObject> accountBanks = BusinessDataServiceHelper.loadFromCache(accountid.toArray(),
                MetadataServiceHelper.getDataEntityType("bd_accountbanks"));
        List<AccountPredictDateResult> results = AccountBankHelper.computerByAcctBanks(BankFuncEnum.QUERY.getValue(),
                accountBanks.values(), beginDate, endDate);
        // Selects pending transaction-detail requests, those not started or still querying, for
        // any of the given accounts; they are loaded once and matched per currency below.
        QFilter qFilter = new QFilter("accountbank.fbasedataid.id", "in", accountid).and("task.querytype", "=", QueryTypeEnum.TRANSDETAIL.getValue())
                .and("status", "in", Arrays.asList(QueryRequestStatusEnum.NOSTART.getValue(), QueryRequestStatusEnum.QUERYING.getValue()));
        DynamicObject[] oldRequests = TmcDataServiceHelper.load("bei_queryrequest", "id,accountbank,status,createtime,exception,modifytime,currency", qFilter.toArray());
        List<DynamicObject> newQueryRequestRecords = new ArrayList<>(10);
        List<DynamicObject> oldQueryRequestRecords = new ArrayList<>(10);
        for (AccountPredictDateResult accountResult : results) {
            DynamicObject accountBank = accountResult.getAccountBank();
            // Skips only accounts that are permitted and whose predicted date did not change, the
            // same selection the manual download task makes.
            if (!accountResult.isChange() && (accountResult.isPermit() || accountResult.isChange())) {
                continue;
            }
            // A changed account starts at its predicted date, and the others start at the
            // requested begin date.
            Date startDate = accountResult.isChange() ? accountResult.getPredictDate() : beginDate;
            for (DynamicObject currency : accountBank.getDynamicObjectCollection("currency")) {
                DynamicObject queryRequestRecord = QueryRequestRecordHelper.buildQueryRequestRecord(
                        Collections.singletonList(accountBank), currency.getDynamicObject("fbasedataid"),
                        startDate, endDate, taskId);
                // Each loaded request is matched by the id on its first account entry and by its
                // currency, so every loaded record needs at least one account entry.
                List<DynamicObject> containsOldRequests = Arrays.stream(oldRequests)
                        .filter(r -> accountBank.getPkValue().equals(r.getDynamicObjectCollection("accountbank").get(0).get("fbasedataid.id"))
                                && currency.getDynamicObject("fbasedataid").getPkValue().equals(r.getDynamicObject("currency").getPkValue())
                        ).collect(Collectors.toList());
                // The helper compares the new record with the matching pending ones and returns
                // records to update, which are written in the same transaction as the new ones.
                oldQueryRequestRecords.addAll(QueryRequestRecordHelper.checkOldQueryRequestRecord(queryRequestRecord, containsOldRequests));
                newQueryRequestRecords.add(queryRequestRecord);
            }
        }
        // Both writes run in a new transaction of their own, apart from any transaction the caller
        // holds.
        try (TXHandle handle = TX.requiresNew()) {
            SaveServiceHelper.save(newQueryRequestRecords.toArray(new DynamicObject[]{}));
            SaveServiceHelper.update(oldQueryRequestRecords.toArray(new DynamicObject[]{}));
        }

        MessagePublisher pub = MQFactory.get().createSimplePublisher(
                "tmc", "kd.tmc.bei.detail");
        for (DynamicObject queryRequestRecord : newQueryRequestRecords) {
            // A record whose status is no longer NOSTART after the check against pending requests
            // is saved but not published.
            if (QueryRequestStatusEnum.NOSTART.getValue().equals(queryRequestRecord.getString("status"))) {
                List<DynamicObject> accountList = queryRequestRecord.getDynamicObjectCollection("accountbank").stream().map(a -> a.getDynamicObject("fbasedataid")).collect(Collectors.toList());
                // A message is sent only when the record holds exactly one non-empty account.
                if (accountList.size() == 1 && EmptyUtil.isNoEmpty(accountList.get(0))) {

                    Map<String, Object> MQParams = new HashMap<>(8);
                    MQParams.put("accountbank", accountList.get(0));
                    MQParams.put("currency", queryRequestRecord.getDynamicObject("currency"));
                    // Dates are read back from the record, so a changed account sends its
                    // predicted start date rather than the requested one.
                    MQParams.put("begindate", queryRequestRecord.getDate("begindate"));
                    MQParams.put("enddate", queryRequestRecord.getDate("enddate"));
                    // The download-from-bank flag is passed through from the caller's parameters
                    // unchanged and may be null if the caller omitted it.
                    MQParams.put("downloadFromBank", params.get("downloadFromBank"));
                    long requestId = queryRequestRecord.getLong("requestid");
                    MQParams.put("requestid", requestId);
                    try {
                        logger.info("------QueryTransDetail MQ Message " + requestId + " Send------");
                        pub.publish(MQParams);
                    } catch (Exception e) {
                        logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
                        logger.info("------QueryTransDetail MQ Message " + requestId + " Send Err------");
                    }
                }
            }
        }
        // The publisher is closed once, after every message has been sent through it.
        pub.close();
    }
}
