/*
 * Runs as a scheduled task that picks pending receipt-side records of bei_intelrec and hands them
 * to IntelRecPayAutoMatchTaskHelper.autoMatch in four passes: transfer-up, receipt, payment, then
 * exchange. All passes share the filters, the direction "rec" and one operation number. The last
 * three passes run only when the first load finds records, and each of them reloads the records
 * first so it sees what the earlier passes left.
 */
package kd.tmc.bei.business.task.recpayintel;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.enums.MatchBizTypeEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 收款自动匹配任务
 */
public class IntelRecAutoMatchTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(IntelRecAutoMatchTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("IntelRecAutoMatchTask execute start");
        //最近三个月
        Date last3Month = DateUtils.getLastMonth(DateUtils.getCurrentDate(), 3);
        QFilter filterBizTime = new QFilter("biztime", ">=", last3Month);
        QFilter filterRealrectag = new QFilter("receredtype", "=", ReceredtypeEnum.Pending.getValue());
        // Mirror of the pay task: credit amount must be non-zero and debit amount zero.
        QFilter filterAmount = new QFilter("creditamount", "!=", BigDecimal.ZERO).and(new QFilter("debitamount", "=", BigDecimal.ZERO));
        // A single space here means the record has no claim notice number yet.
        QFilter filterClaim = new QFilter("claimnoticebillno", "=", " ");
        String direction = "rec";
        // Shared by all four autoMatch calls in this run.
        String opNumber = DB.genGlobalLongId() + "";
        //匹配上划单
        DynamicObject[] intelRecPayDOs = TmcDataServiceHelper.load("bei_intelrec", "id,company", new QFilter[]{filterBizTime,
                filterRealrectag, filterAmount, filterClaim});
        // The remaining passes are nested inside this check, so an empty first load ends the run
        // with no matching at all. Unlike the pay task, no record counts are logged.
        if (EmptyUtil.isNoEmpty(intelRecPayDOs)) {
            try {
                IntelRecPayAutoMatchTaskHelper.autoMatch(intelRecPayDOs, MatchBizTypeEnum.TRANSUP.getValue(), direction, opNumber);
            } catch (Exception e) {
                // Failures are logged at info level and swallowed; the later passes still run.
                logger.info("=======收款调度任务(匹配上划单)执行失败:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            // Reloaded with the same filters so the receipt pass works on the records' state after
            // the transfer-up pass, not on the old array.
            intelRecPayDOs = TmcDataServiceHelper.load("bei_intelrec", "id,company", new QFilter[]{filterBizTime,
                    filterRealrectag, filterAmount, filterClaim});
            if (EmptyUtil.isNoEmpty(intelRecPayDOs)) {
                // 匹配收款单
                try {
                    IntelRecPayAutoMatchTaskHelper.autoMatch(intelRecPayDOs, MatchBizTypeEnum.REC.getValue(), direction, opNumber);
                } catch (Exception e) {
                    logger.info("=======收款调度任务（匹配收款单）执行失败:" + ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
            intelRecPayDOs = TmcDataServiceHelper.load("bei_intelrec", "id,company", new QFilter[]{filterBizTime,
                    filterRealrectag, filterAmount, filterClaim});
            if (EmptyUtil.isNoEmpty(intelRecPayDOs)) {
                // 匹配付款单
                try {
                    // Payment bills are tried for receipt-side records too, still with direction
                    // "rec".
                    IntelRecPayAutoMatchTaskHelper.autoMatch(intelRecPayDOs, MatchBizTypeEnum.PAY.getValue(), direction, opNumber);
                } catch (Exception e) {
                    logger.info("=======收款调度任务（匹配付款单）执行失败:" + ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
            intelRecPayDOs = TmcDataServiceHelper.load("bei_intelrec", "id,company", new QFilter[]{filterBizTime,
                    filterRealrectag, filterAmount, filterClaim});
            if (EmptyUtil.isNoEmpty(intelRecPayDOs)) {
                // 匹配外币兑换单
                try {
                    IntelRecPayAutoMatchTaskHelper.autoMatch(intelRecPayDOs, MatchBizTypeEnum.EXCHANGE.getValue(), direction, opNumber);
                } catch (Exception e) {
                    logger.info("=======收款调度任务（匹配外币兑换单）执行失败:" + ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
        }
        // Logged whether the first load was empty or any pass failed.
        logger.info("IntelRecAutoMatchTask execute end");
    }
}
