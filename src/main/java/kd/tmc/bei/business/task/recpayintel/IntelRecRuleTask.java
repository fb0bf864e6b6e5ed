/*
 * Runs as a scheduled task that collects the primary keys of pending receipt-side records of
 * bei_intelrec and passes them to the work bench service as one "rule" operation. It mirrors the
 * pay rule task with the credit amount in place of the debit amount.
 */
package kd.tmc.bei.business.task.recpayintel;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.service.factory.WorkBenchServiceFactory;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 收款调度规则任务
 */
public class IntelRecRuleTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(IntelRecRuleTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("IntelRecRuleTask execute start");
        //最近三个月
        Date last3Month = DateUtils.getLastMonth(DateUtils.getCurrentDate(), 3);
        QFilter filterBizTime = new QFilter("biztime", ">=", last3Month);
        QFilter filterRealrectag = new QFilter("receredtype", "=", ReceredtypeEnum.Pending.getValue());
        // Only a non-zero credit amount is required; the debit amount is not checked, unlike the
        // receipt auto-match task.
        QFilter filterAmount = new QFilter("creditamount", "!=", BigDecimal.ZERO);
        QFilter filterClaim = new QFilter("claimnoticebillno", "=", " ");
        // Records whose kdretflag holds anything other than a single space are left out.
        QFilter filterKdRetFlag = new QFilter("kdretflag", "=", " ");
        // Fetches ids only, with null ordering and -1 as the row count argument.
        List<Object> detailIds = QueryServiceHelper.queryPrimaryKeys("bei_intelrec", new QFilter[]{
                filterBizTime, filterRealrectag, filterAmount, filterClaim, filterKdRetFlag}, null, -1);
        if (EmptyUtil.isNoEmpty(detailIds) && detailIds.size() > 0) {
            OperationResult operationResult = new OperationResult();
            // Runs only when at least one id was found, and sends all ids in a single call with an
            // empty string and "rule" as the final arguments.
            WorkBenchServiceFactory.getWorkBenchService().execute(detailIds.toArray(), "bei_intelrec", operationResult, OperateOption.create(), "", "rule");
        }
    }
}
