/*
 * Creates and updates query task and query request records. saveQueryTaskInfo stores a task with
 * the current user and time. buildQueryRequestRecord builds an unsaved NOSTART request for a set
 * of accounts and one currency, and fails it at once if any of those accounts already has a
 * QUERYING request for that currency. checkOldQueryRequestRecord then fails older NOSTART requests
 * that the new one replaces. The caller saves the new record and the returned old ones.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;

/**
 * 查询请求记录（bei_queryrequest）：每个查询任务（bei_querytask）按银行账户、币别生成的一次查询请求，
 * 记录查询期间、请求号和状态（未开始、查询中、成功、失败）
 */
public class QueryRequestRecordHelper {

    private static final Log logger = LogFactory.getLog(QueryRequestRecordHelper.class);

    /**
     * 保存查询任务
     *
     * @param taskId     任务id，也是查询任务记录的id
     * @param queryType  查询类型，见 QueryTypeEnum
     * @param executeWay 执行方式，见 ExecuteWayEnum
     */
    public static void saveQueryTaskInfo(long taskId, String queryType, String executeWay) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bei_querytask");
        // The task id is set explicitly, so the caller chooses the primary key.
        task.set("id", taskId);
        task.set("querytype", queryType);
        task.set("executeway", executeWay);
        task.set("creator", RequestContext.get().getCurrUserId());
        task.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    /**
     * 生成一条未开始的查询请求记录（未保存）。同一账户、币别已有查询中的请求时，本请求不再查询，记为失败
     */
    public static DynamicObject buildQueryRequestRecord(List<DynamicObject> accountBanks, DynamicObject currency,
                                                        Date beginDate, Date endDate, long taskId) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bei_queryrequest");
        DynamicObjectCollection accountRows = record.getDynamicObjectCollection("accountbank");
        for (DynamicObject accountBank : accountBanks) {
            // Each account becomes one row of the accountbank multi-value collection.
            accountRows.addNew().set("fbasedataid", accountBank);
        }
        record.set("currency", currency);
        record.set("begindate", beginDate);
        record.set("enddate", endDate);
        record.set("task", taskId);
        // The request number is drawn from the t_bei_queryrequest id sequence and is separate from
        // the record's own id.
        record.set("requestid", DB.genLongId("t_bei_queryrequest"));
        record.set("status", QueryRequestStatusEnum.NOSTART.getValue());
        record.set("createtime", new Date());
        record.set("modifytime", new Date());

        // If any one of the accounts has a QUERYING request for this currency, the whole new
        // request is blocked. A null currency is matched as id 0.
        List<Object> accountIds = accountBanks.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        QFilter runningFilter = new QFilter("accountbank.fbasedataid.id", "in", accountIds)
                .and("currency", "=", currency == null ? 0L : currency.getPkValue())
                .and("status", "=", QueryRequestStatusEnum.QUERYING.getValue());
        // Only one running request is fetched; its request number goes into the failure message.
        DynamicObject running = QueryServiceHelper.queryOne("bei_queryrequest", "id,requestid", runningFilter.toArray());
        if (running != null) {
            logger.info("request {} is querying the account", running.getLong("requestid"));
            fail(record, String.format(ResManager.loadKDString("该账户、币别正在查询中（查询请求%s），本次不再查询。",
                    "QueryRequestRecordHelper_0", "tmc-bei-business"), running.getLong("requestid")));
        }
        return record;
    }

    /**
     * 新请求与同一账户、币别的旧请求比较：未开始的旧请求由新请求替代，记为失败（查询中的旧请求已在生成新请求时检查）
     *
     * @return 需要更新的旧请求
     */
    public static List<DynamicObject> checkOldQueryRequestRecord(DynamicObject newRecord, List<DynamicObject> oldRecords) {
        List<DynamicObject> changed = new ArrayList<>(oldRecords.size());
        for (DynamicObject old : oldRecords) {
            String status = old.getString("status");
            // Only NOSTART records change; QUERYING, success and failed records are left alone and
            // not returned. For example, old statuses NOSTART, QUERYING, NOSTART return two
            // records.
            if (QueryRequestStatusEnum.NOSTART.getValue().equals(status)) {
                fail(old, String.format(ResManager.loadKDString("已由查询请求%s替代。",
                        "QueryRequestRecordHelper_1", "tmc-bei-business"), newRecord.getLong("requestid")));
                changed.add(old);
            }
        }
        return changed;
    }

    /**
     * Writes the same message to exception and exception_tag and refreshes modifytime. Nothing is
     * saved here.
     */
    private static void fail(DynamicObject record, String message) {
        record.set("status", QueryRequestStatusEnum.FAILED.getValue());
        record.set("exception", message);
        record.set("exception_tag", message);
        record.set("modifytime", new Date());
    }
}
