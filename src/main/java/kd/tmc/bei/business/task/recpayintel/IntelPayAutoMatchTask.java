/*
 * Runs as a scheduled task that picks pending pay-side records of bei_intelpay and hands them to
 * IntelRecPayAutoMatchTaskHelper.autoMatch in six passes, one per target business type. All passes
 * share the same four filters, the direction "pay" and one operation number. Before each pass the
 * records are loaded again, so every pass sees the records' state after the previous pass has
 * finished. A failure in one pass is logged and does not stop the passes after it.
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

public class IntelPayAutoMatchTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(IntelPayAutoMatchTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        logger.info("================IntelPayAutoMatchTask execute start L32");

        // Lower bound for biztime, computed by DateUtils.getLastMonth from the current date with
        // an offset of 3; records older than this are left out of every pass.
        Date last3Month = DateUtils.getLastMonth(DateUtils.getCurrentDate(), 3);
        QFilter filterBizTime = new QFilter("biztime", ">=", last3Month);
        QFilter filterRealrectag = new QFilter("receredtype", "=", ReceredtypeEnum.Pending.getValue());
        // Keeps only rows with a non-zero debit amount and a zero credit amount, so rows carrying
        // both amounts or only a credit are not matched here.
        QFilter filterAmount = new QFilter("debitamount", "!=", BigDecimal.ZERO).and(new QFilter("creditamount", "=", BigDecimal.ZERO));
        // The claim notice number is compared with a single space, not with null or an empty
        // string, so records with any other stored value are excluded.
        QFilter filterClaim = new QFilter("claimnoticebillno", "=", " ");

        String direction = "pay";
        // Generated once per run and passed to all six autoMatch calls, so every pass of this run
        // carries the same operation number.
        String opNumber = DB.genGlobalLongId() + "";
        //匹配下拨单
        DynamicObject[] intelPayDOs = TmcDataServiceHelper.load("bei_intelpay", "id,company", new QFilter[]{filterBizTime, filterRealrectag, filterAmount, filterClaim});
        // An empty result skips the pass instead of calling autoMatch with nothing.
        if (EmptyUtil.isNoEmpty(intelPayDOs)) {
            logger.info("===============参与匹配的交易明细(下拨单)数量为:" + intelPayDOs.length + "");
            try {
                IntelRecPayAutoMatchTaskHelper.autoMatch(intelPayDOs, "transdown", direction, opNumber);
            } catch (Exception e) {
                // The exception is caught and only logged at info level with its stack trace, so
                // the run goes on to the next pass and the task itself does not fail.
                logger.info("=======付款调度任务（匹配下拨单）执行失败:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        //匹配付款单
        intelPayDOs = TmcDataServiceHelper.load("bei_intelpay", "id,company", new QFilter[]{filterBizTime, filterRealrectag, filterAmount, filterClaim});
        // The array was just reloaded with the same filters, so this pass works on the records'
        // current state rather than the array used by the previous pass.
        if (EmptyUtil.isNoEmpty(intelPayDOs)) {
            logger.info("===============参与匹配的交易明细(匹配付款单)数量为:" + intelPayDOs.length + "");
            try {
                IntelRecPayAutoMatchTaskHelper.autoMatch(intelPayDOs, "pay", direction, opNumber);
            } catch (Exception e) {
                logger.info("=======付款调度任务（匹配付款单）执行失败:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        //匹配付款交易处理单
        intelPayDOs = TmcDataServiceHelper.load("bei_intelpay", "id,company", new QFilter[]{filterBizTime, filterRealrectag, filterAmount, filterClaim});
        if (EmptyUtil.isNoEmpty(intelPayDOs)) {
            logger.info("===============参与匹配的交易明细(匹配付款交易处理单)数量为:" + intelPayDOs.length + "");
            try {
                IntelRecPayAutoMatchTaskHelper.autoMatch(intelPayDOs, "transhandle", direction, opNumber);
            } catch (Exception e) {
                logger.info("=======付款调度任务（匹配付款交易处理单）执行失败:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        //匹配代发单
        intelPayDOs = TmcDataServiceHelper.load("bei_intelpay", "id,company", new QFilter[]{filterBizTime, filterRealrectag, filterAmount, filterClaim});
        if (EmptyUtil.isNoEmpty(intelPayDOs)) {
            logger.info("===============参与匹配的交易明细(匹配代发单)数量为:" + intelPayDOs.length + "");
            try {
                IntelRecPayAutoMatchTaskHelper.autoMatch(intelPayDOs, "agentpay", direction, opNumber);
            } catch (Exception e) {
                logger.info("=======付款调度任务（匹配代发单）执行失败:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        //匹配外币兑换单
        intelPayDOs = TmcDataServiceHelper.load("bei_intelpay", "id,company", new QFilter[]{filterBizTime, filterRealrectag, filterAmount, filterClaim});
        if (EmptyUtil.isNoEmpty(intelPayDOs)) {
            logger.info("===============参与匹配的交易明细(匹配外币兑换单)数量为:" + intelPayDOs.length + "");
            try {
                // Unlike the first four passes, which pass literal type strings, this pass and the
                // next take their type value from MatchBizTypeEnum.
                IntelRecPayAutoMatchTaskHelper.autoMatch(intelPayDOs, MatchBizTypeEnum.EXCHANGE.getValue(), direction, opNumber);
            } catch (Exception e) {
                logger.info("=======付款调度任务（匹配外币兑换单）执行失败:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        //匹配收款单
        intelPayDOs = TmcDataServiceHelper.load("bei_intelpay", "id,company", new QFilter[]{filterBizTime, filterRealrectag, filterAmount, filterClaim});
        if (EmptyUtil.isNoEmpty(intelPayDOs)) {
            logger.info("===============参与匹配的交易明细(匹配收款单)数量为:" + intelPayDOs.length + "");
            try {
                // Receipt bills are also tried for pay-side records; the direction passed is still
                // "pay".
                IntelRecPayAutoMatchTaskHelper.autoMatch(intelPayDOs, MatchBizTypeEnum.REC.getValue(), direction, opNumber);
            } catch (Exception e) {
                logger.info("=======付款调度任务（匹配收款单）执行失败:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }

        // Written after all six passes, whether or not any of them failed.
        logger.info("==================IntelPayAutoMatchTask execute end");
    }
}
