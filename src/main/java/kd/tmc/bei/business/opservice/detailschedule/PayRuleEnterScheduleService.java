/*
 * Runs the scheduled rule-based entry for payment records on the workbench. process does nothing
 * and afterProcess does all the work. It takes a batch lock on each record id under bei_intelpay.
 * It then keeps only the locked records that have no claim notice number and passes their keys to
 * the workbench service in "rule" mode. Lock failures and service errors are both copied into this
 * operation's result, and the finally block releases every lock that was won, even if the service
 * throws.
 */
package kd.tmc.bei.business.opservice.detailschedule;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.business.service.factory.WorkBenchServiceFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 工作台中付款按规则入账 后台定时任务
 */
public class PayRuleEnterScheduleService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(PayRuleEnterScheduleService.class);

    /**
     * Fields loaded onto each record for this operation; afterProcess reads claimnoticebillno, so
     * it must stay in this list.
     */
    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>(5);
        lst.add("company");
        lst.add("receredtype");
        lst.add("debitamount");
        lst.add("creditamount");
        lst.add("biztime");
        lst.add("claimnoticebillno");
        return lst;
    }

    /**
     * Left empty because all the work happens in afterProcess.
     */
    @Override
    public void process(DynamicObject[] dataEntities) throws TmcBizException {

    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        // Filled by getRequestResultList with the records whose lock could not be taken, and
        // copied into the operation result near the end.
        List<OperateErrorInfo> errors = new ArrayList<>();
        //添加分布式锁
        List<String> idList = Arrays.stream(dataEntities)
                .map(DataEntityBase::getPkValue)
                .map(String::valueOf)
                .collect(Collectors.toList());

        // Ids are turned into strings so they line up with the string ids compared in the loop
        // below; the map records, for each id, whether the lock was granted.
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, "bei_intelpay", "payruleenterschedule_mutex");

        // Holds only the ids whose lock this run obtained, and both the filter below and the
        // release in finally use it, so unlocked records are neither processed nor released.
        List<String> requestIds = MutexServiceHelper.getRequestResultList(dataEntities, errors, request);
        logger.info("获取分布式锁成功信息:" + requestIds);
        logger.info("失败信息" + JSON.toJSONString(errors));
        List<Object> list = new ArrayList(8);
        try {

            for (DynamicObject intelbill : dataEntities) {
                // A record goes on only if its claim notice number is empty and this run holds its
                // lock. For example, of A (locked, no notice), B (locked, notice set) and C (not
                // locked), only A's key is sent.
                if (!EmptyUtil.isNoEmpty(intelbill.getString("claimnoticebillno")) && requestIds.contains(intelbill.getString("id"))) {
                    list.add(intelbill.getPkValue());
                }
            }
            OperationResult result = new OperationResult();
            // Skips the service call when nothing qualified, so the result then carries only the
            // lock errors.
            if (list.size() > 0) {
                //执行按规则入账操作
                boolean errorFlag = WorkBenchServiceFactory.getWorkBenchService().execute(list.toArray(), "bei_intelpay", result, OperateOption.create(), "", "rule");
                // When the service returns true, its error entries are merged into this
                // operation's result.
                if (errorFlag) {
                    result.getAllErrorInfo().forEach(error -> getOperationResult().addErrorInfo(error));
                }
            }
            //校验过程中出错的数据
            for (OperateErrorInfo error : errors) {
                getOperationResult().addErrorInfo(error);
            }
        } finally {

            // Only ids that were actually locked are released; an empty list means there is
            // nothing to unlock.
            if (requestIds.size() > 0) {
                MutexServiceHelper.batchRelease(requestIds, "bei_intelpay", "payruleenterschedule_mutex");
                logger.info("释放分布式锁:" + requestIds);
            }
        }

    }
}
