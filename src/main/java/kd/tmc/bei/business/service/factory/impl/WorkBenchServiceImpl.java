/*
 * Runs the workbench booking operation for a batch of selected transaction-detail ids, guarding
 * each id against concurrent processing. execute throws at once if TxCheckUtil reports every id as
 * locked. Otherwise it requests a mutex per id under the key batchWork_bench. Ids that are locked
 * or were refused a mutex get an error entry. The remaining ids go to
 * WorkBenchHelper.getTargetBillByWay, which returns target bills that are saved per entity. Each
 * saved or failed bill is traced back through its sourcebillid, so success and errors are reported
 * against the ids the caller selected. Granted mutexes are released in the finally block.
 */
package kd.tmc.bei.business.service.factory.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.business.helper.WorkBenchHelper;
import kd.tmc.bei.business.service.factory.IWorkBenchService;
import kd.tmc.bei.common.helper.OperateServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class WorkBenchServiceImpl implements IWorkBenchService {

    private static final Log LOGGER = LogFactory.getLog(WorkBenchServiceImpl.class);

    /**
     * Holder class: the instance is created when getInstance first touches it, and JVM class
     * initialisation makes that happen once.
     */
    static final class Singleton {
        private static WorkBenchServiceImpl instance = new WorkBenchServiceImpl();
    }

    public static WorkBenchServiceImpl getInstance() {
        return Singleton.instance;
    }

    /**
     * Returns false for a null or empty selection without touching result. Otherwise it returns
     * true when result ends up not successful, so the return value flags errors rather than
     * success.
     */
    @Override
    public boolean execute(Object[] selectedPks, String entity, OperationResult result, OperateOption option,
                           String target, String way) {
        boolean errorFlag = false;
        if (selectedPks == null || selectedPks.length == 0) {
            return false;
        }
        // 交易明细加锁
        List<String> businessIds = new ArrayList<>(selectedPks.length);
        for (Object selectedPk : selectedPks) {
            businessIds.add(String.valueOf(selectedPk));
        }
        // Lock state is checked by string id, which is why the pks are converted to strings above.
        List<String> lockBusinessIds = TxCheckUtil.getLocked(businessIds);
        // Only a fully locked batch aborts, and it does so before any mutex is requested, so
        // nothing needs releasing. In a partly locked batch, the locked ids are reported one by
        // one below.
        if (businessIds.size() == lockBusinessIds.size()) { //全部在锁中
            LOGGER.info("该批次交易明细已经在匹配入账处理中-pkIds:{}", lockBusinessIds.toString());
            throw new KDBizException(ResManager.loadKDString("该批次交易明细已经在匹配入账处理中，请稍后重试。",
                    "AutoMatchServiceImpl_0", "tmc-bei-business"));
        }

        Map<String, Boolean> request = MutexServiceHelper.batchRequest(businessIds, entity, "batchWork_bench");
        List<OperateErrorInfo> errors = new ArrayList<>();
        // requestIds holds only the ids whose mutex was granted. The errors list filled here is
        // not added to result; the loop below reports those ids itself.
        List<String> requestIds = MutexServiceHelper.getRequestResultList(businessIds, errors, request);

        List<Object> list = new ArrayList<>(8);
        try {
            //仍然在加锁中的批次
            for (Object selectedPk : selectedPks) {
                // Example: for selection [1,2,3], with 2 locked and the mutex for 3 refused, list
                // becomes [1] and error entries are added for 2 and 3.
                if (lockBusinessIds.contains(selectedPk.toString())
                        || !requestIds.contains(selectedPk.toString())) {
                    LOGGER.info("该批次交易明细已经在匹配入账处理中-pkIds:{}", selectedPk.toString());
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setPkValue(selectedPk.toString());
                    operateErrorInfo.setMessage(ResManager.loadKDString("该批次交易明细已经在匹配入账处理中，请稍后重试。",
                            "AutoMatchServiceImpl_0", "tmc-bei-business"));
                    result.addErrorInfo(operateErrorInfo);
                } else {
                    list.add(selectedPk);
                }
            }
            if (list.size() > 0) {
                // 工作台执行入账操作
                LOGGER.info("[WorkBenchServiceImpl]入账id列表：{}", list);
                // Returns target bills grouped by the entity name used for the save below; result
                // is also handed to the helper.
                Map<String, DynamicObject[]> businessBills = WorkBenchHelper.getTargetBillByWay(list.toArray(),
                        entity, way, target, false, result);
                List<Object> successIdList = new ArrayList<>(10);
                for (Map.Entry<String, DynamicObject[]> entry : businessBills.entrySet()) {
                    // 找不到对应的目标单
                    if (EmptyUtil.isEmpty(entry.getValue())) {
                        continue;
                    }
                    // 目标单pk与目标单的map
                    Map<Object, DynamicObject> idAndObjectMap = Arrays.stream(entry.getValue())
                            .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
                    // Failures are read from the returned OperationResult instead of leaving the
                    // loop, so the remaining entities are still saved.
                    OperationResult operationResult = OperateServiceHelper.execOperateWithoutThrow("save", entry.getKey(), entry.getValue(), option);
                    LOGGER.info("WorkBenchServiceImpl execute save operationResult: {}", operationResult.toString());
                    List<Object> successPkIds = operationResult.getSuccessPkIds();
                    if (EmptyUtil.isNoEmpty(successPkIds)) {
                        for (Object pkId : successPkIds) {
                            DynamicObject dynamicObject = idAndObjectMap.get(pkId);
                            if (EmptyUtil.isEmpty(dynamicObject)) {
                                continue;
                            }
                            // Success is reported against the source transaction-detail id, not
                            // the target bill id, so result lines up with the caller's selection.
                            long sourceBillId = dynamicObject.getLong("sourcebillid");
                            if (EmptyUtil.isNoEmpty(sourceBillId)) {
                                successIdList.add(sourceBillId);
                            }

                        }
                    }
                    if (!operationResult.isSuccess()) {
                        List<IOperateInfo> allErrorOrValidateInfoList = operationResult.getAllErrorOrValidateInfo();
                        int successCnt = EmptyUtil.isNoEmpty((Object) operationResult.getSuccessPkIds()) ? operationResult.getSuccessPkIds().size()
                                : 0;
                        int size = allErrorOrValidateInfoList.size() + successCnt;
                        // With no error entries and no successes, the failure cannot be tied to
                        // any bill. The exception is caught below, and every id in list then gets
                        // the operation message.
                        if (size == 0) {
                            // 未知异常
                            throw new KDBizException(operationResult.getMessage());
                        }
                        for (IOperateInfo errorInfo : allErrorOrValidateInfoList) {
                            Object pkValue = errorInfo.getPkValue();
                            DynamicObject dynamicObject = idAndObjectMap.get(pkValue);
                            if (EmptyUtil.isEmpty(dynamicObject)) {
                                continue;
                            }
                            long sourceBillId = dynamicObject.getLong("sourcebillid");
                            if (EmptyUtil.isNoEmpty(sourceBillId)) {
                                OperateErrorInfo info = new OperateErrorInfo();
                                info.setLevel(ErrorLevel.Error);
                                info.setPkValue(sourceBillId);
                                info.setMessage(errorInfo.getMessage());
                                result.addErrorInfo(info);
                            }
                        }
                    }
                }
                // This runs only after every entity is processed. An exception in any entity skips
                // it, so no success ids are set even if earlier saves went through.
                result.setSuccessPkIds(successIdList);
            }
        } catch (Exception ex) {
            LOGGER.error(ex);

            // Only ids that passed the lock checks are marked. Errors already added for earlier
            // entities stay in result.
            for (Object pk : list) {
                result.addErrorInfo(getOperateErrorInfo(pk, ex.getMessage()));
            }
        } finally {
            // Releases exactly the mutexes granted above, also when an exception escapes, so the
            // ids can be processed again later.
            if (requestIds.size() > 0) {
                MutexServiceHelper.batchRelease(requestIds, entity, "batchWork_bench");
            }
        }
        if (!result.isSuccess()) {
            errorFlag = true;
        }
        return errorFlag;
    }
    /**
     * Builds an error-level entry keyed by the given pk and carrying the given message.
     */
    private OperateErrorInfo getOperateErrorInfo(Object pk, String meg) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setLevel(ErrorLevel.Error);
        operateErrorInfo.setPkValue(pk);
        operateErrorInfo.setMessage(meg);
        return operateErrorInfo;
    }

}
