/*
 * Runs the scheduled rule-based entry for receipt records on the workbench. process is empty, so
 * all the work happens in afterProcess. It takes a batch lock on each record id under
 * bei_intelrec. It then keeps only the locked records with an empty claim notice number and passes
 * their keys to the workbench service in "rule" mode. Lock failures and service errors end up in
 * this operation's result, and the finally block releases the acquired locks even if the service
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
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 工作台中收款按规则入账  后台定时任务
 * 
 */
public class RecRuleEnterScheduleService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(RecRuleEnterScheduleService.class);

    /**
     * Fields loaded onto each record for this operation; the filter in afterProcess depends on
     * claimnoticebillno being among them.
     */
    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>();
        lst.add("company");
        lst.add("receredtype");
        lst.add("debitamount");
        lst.add("creditamount");
        lst.add("biztime");
        lst.add("claimnoticebillno");
        return lst;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);

        // Receives the lock-acquisition failures from getRequestResultList; they are added to the
        // result once the service call is done.
        List<OperateErrorInfo> errors = new ArrayList<>();
        //添加分布式锁
        List<String> idList = Arrays.stream(dataEntities)
                .map(DataEntityBase::getPkValue)
                .map(String::valueOf)
                .collect(Collectors.toList());

        // Lock names are specific to receipts, so this job and the payment job lock their records
        // independently.
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, "bei_intelrec", "recruleenterschedule_mutex");

        // Only ids in this list were locked by this run; it drives both the filter below and the
        // release in finally.
        List<String> requestIds = MutexServiceHelper.getRequestResultList(dataEntities, errors, request);
        logger.info("获取分布式锁成功信息:" + requestIds);
        logger.info("失败信息" + JSON.toJSONString(errors));
        List<Object> list = new ArrayList(8);
        try {
            for (DynamicObject intelbill : dataEntities) {
                // For example, a locked record with a claim notice number is skipped, and a record
                // with no notice whose lock failed is skipped too.
                if (!EmptyUtil.isNoEmpty(intelbill.getString("claimnoticebillno")) && requestIds.contains(intelbill.getString("id"))) {
                    list.add(intelbill.getPkValue());
                }
            }
            OperationResult result = new OperationResult();
            if (list.size() > 0) {
                //执行按规则入账操作
                boolean errorFlag = WorkBenchServiceFactory.getWorkBenchService().execute(list.toArray(), "bei_intelrec", result, OperateOption.create(), "", "rule");
                if (errorFlag) {
                    result.getAllErrorInfo().forEach(error -> getOperationResult().addErrorInfo(error));
                }
            }
            //校验过程中出错的数据
            for (OperateErrorInfo error : errors) {
                getOperationResult().addErrorInfo(error);
            }
        } finally {
            // Only locks that were granted are released; when none were acquired, the release call
            // is skipped.
            if (requestIds.size() > 0) {
                MutexServiceHelper.batchRelease(requestIds, "bei_intelrec", "recruleenterschedule_mutex");
                logger.info("释放分布式锁:" + requestIds);
            }

        }
    }
}
