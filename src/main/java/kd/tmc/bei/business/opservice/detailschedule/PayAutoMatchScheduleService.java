/*
 * After an operation, tries to match pay-direction transaction details to business bills, one
 * business type at a time in a fixed order: TRANSDOWN, PAY, TRANSHANDLE, AGENTPAY, EXCHANGE, REC.
 * At each stage, `AutoMatchScheDuleHelper.autoMatch` returns the ids it matched. Those details are
 * passed to `IntelRecPayAutoMatchTaskHelper.autoMatch` with the stage's type, the direction and
 * one batch number shared by all stages. Their ids are then added to the success list and dropped
 * from `failIdSet`, so each later stage sees only details still unmatched. Details left over at
 * the end, or still pending when an exception occurs, each get an Error entry, and the result is
 * marked failed.
 */
package kd.tmc.bei.business.opservice.detailschedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.business.helper.AutoMatchScheDuleHelper;
import kd.tmc.bei.business.task.recpayintel.IntelRecPayAutoMatchTaskHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.MatchBizTypeEnum;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PayAutoMatchScheduleService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(PayAutoMatchScheduleService.class);

    /**
     * Left empty; all matching runs in `afterProcess`.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws TmcBizException {
        // `succIdList` grows across stages and is re-set on the result after each successful
        // stage, so the result always holds the cumulative list.
        List<Object> succIdList = new ArrayList<>();
        HashSet<Object> failIdSet = new HashSet<>();
        List<OperateErrorInfo> errors = new ArrayList<>();
        // Used only to build the first failure set after the TRANSDOWN stage.
        List<Object> allDetailIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        logger.info("allDetailIds is:" + allDetailIds.size());
        try {
            String direction = "pay";
            // 获取批次号
            String opNumber = DB.genGlobalLongId() + "";

            //转账下拨匹配
            HashSet<Object> transDownSuccessIds = AutoMatchScheDuleHelper.autoMatch(Arrays.asList(dataEntities), MatchBizTypeEnum.TRANSDOWN, true, direction);
            logger.info("transDownSuccessIds is:" + transDownSuccessIds.size());
            //转账下拨匹配失败的id
            for (Object id : allDetailIds) {
                if (!transDownSuccessIds.contains(id)) {
                    failIdSet.add(id);
                }
            }
            logger.info("failIdSet is:" + failIdSet.size());

            if (!EmptyUtil.isEmpty(transDownSuccessIds)) {
                // Filtering the full entity array keeps the original objects and order for the ids
                // this stage matched.
                List<DynamicObject> downSuccList = Arrays.stream(dataEntities).filter(e -> transDownSuccessIds.contains(e.getPkValue())).collect(Collectors.toList());
                logger.info("transDownSuccList size is:" + downSuccList.size());
                IntelRecPayAutoMatchTaskHelper.autoMatch(downSuccList.toArray(new DynamicObject[0]), MatchBizTypeEnum.TRANSDOWN.getValue(), direction, opNumber);

                succIdList.addAll(transDownSuccessIds);
                getOperationResult().setSuccessPkIds(succIdList);//成功时返回成功单据id列表
                // Success is set true as soon as any stage matches, but it is turned back to false
                // at the end if any id is still unmatched.
                getOperationResult().setSuccess(true);//返回成功
            }

            if (!EmptyUtil.isEmpty(failIdSet)) {
                List<DynamicObject> firstFailList = Arrays.stream(dataEntities).filter(e -> failIdSet.contains(e.getPkValue())).collect(Collectors.toList());
                logger.info("firstFailList size is:" + firstFailList.size());
                // 支付费用自动匹配
                HashSet<Object> paySuccessIds = AutoMatchScheDuleHelper.autoMatch(firstFailList, MatchBizTypeEnum.PAY, true, "pay");
                if (!EmptyUtil.isEmpty(paySuccessIds)) {
                    List<DynamicObject> paySuccList = Arrays.stream(dataEntities).filter(e -> paySuccessIds.contains(e.getPkValue())).collect(Collectors.toList());
                    logger.info("paySuccList size is:" + paySuccList.size());
                    IntelRecPayAutoMatchTaskHelper.autoMatch(paySuccList.toArray(new DynamicObject[0]), MatchBizTypeEnum.PAY.getValue(), direction, opNumber);

                    succIdList.addAll(paySuccessIds);
                    getOperationResult().setSuccessPkIds(succIdList);//成功时返回成功单据id列表
                    getOperationResult().setSuccess(true);//返回成功
                    failIdSet.removeAll(paySuccessIds);//匹配成功的从失败集合中移除
                }
            }

            if (!EmptyUtil.isEmpty(failIdSet)) {
                List<DynamicObject> firstFailList = Arrays.stream(dataEntities).filter(e -> failIdSet.contains(e.getPkValue())).collect(Collectors.toList());
                logger.info("firstFailList size is:" + firstFailList.size());
                //转账转货匹配
                HashSet<Object> transHandleSuccessIds = AutoMatchScheDuleHelper.autoMatch(firstFailList, MatchBizTypeEnum.TRANSHANDLE, true, direction);

                if (!EmptyUtil.isEmpty(transHandleSuccessIds)) {
                    List<DynamicObject> transHandleSuccList = Arrays.stream(dataEntities).filter(e -> transHandleSuccessIds.contains(e.getPkValue())).collect(Collectors.toList());
                    logger.info("transHandleSuccList size is:" + transHandleSuccList.size());
                    IntelRecPayAutoMatchTaskHelper.autoMatch(transHandleSuccList.toArray(new DynamicObject[0]), MatchBizTypeEnum.TRANSHANDLE.getValue(), direction, opNumber);

                    succIdList.addAll(transHandleSuccessIds);
                    getOperationResult().setSuccessPkIds(succIdList);//成功时返回成功单据id列表
                    getOperationResult().setSuccess(true);//返回成功
                    failIdSet.removeAll(transHandleSuccessIds);//匹配成功的从失败集合中移除
                }
            }

            if (!EmptyUtil.isEmpty(failIdSet)) {
                List<DynamicObject> firstFailList = Arrays.stream(dataEntities).filter(e -> failIdSet.contains(e.getPkValue())).collect(Collectors.toList());
                logger.info("firstFailList size is:" + firstFailList.size());
                //代付下拨匹配
                HashSet<Object> agentSuccessIds = AutoMatchScheDuleHelper.autoMatch(firstFailList, MatchBizTypeEnum.AGENTPAY, true, direction);
                if (!EmptyUtil.isEmpty(agentSuccessIds)) {
                    List<DynamicObject> agentSuccList = Arrays.stream(dataEntities).filter(e -> agentSuccessIds.contains(e.getPkValue())).collect(Collectors.toList());
                    logger.info("agentSuccList size is:" + agentSuccList.size());
                    // The task helper receives the literal type "agentpay" here, while the other
                    // stages pass their enum's `getValue()`.
                    IntelRecPayAutoMatchTaskHelper.autoMatch(agentSuccList.toArray(new DynamicObject[0]), "agentpay", direction, opNumber);

                    succIdList.addAll(agentSuccessIds);
                    getOperationResult().setSuccessPkIds(succIdList);//成功时返回成功单据id列表
                    getOperationResult().setSuccess(true);//返回成功
                    failIdSet.removeAll(agentSuccessIds);//匹配成功的从失败集合中移除
                }
            }

            if (!EmptyUtil.isEmpty(failIdSet)) {
                List<DynamicObject> firstFailList = Arrays.stream(dataEntities).filter(e -> failIdSet.contains(e.getPkValue())).collect(Collectors.toList());
                logger.info("firstFailList size is:" + firstFailList.size());
                //外汇买卖匹配
                HashSet<Object> exchangeSuccessIds = AutoMatchScheDuleHelper.autoMatch(firstFailList, MatchBizTypeEnum.EXCHANGE, true, direction);
                if (!EmptyUtil.isEmpty(exchangeSuccessIds)) {
                    List<DynamicObject> exchangeSuccList = Arrays.stream(dataEntities).filter(e -> exchangeSuccessIds.contains(e.getPkValue())).collect(Collectors.toList());
                    logger.info("exchangeSuccList size is:" + exchangeSuccList.size());
                    IntelRecPayAutoMatchTaskHelper.autoMatch(exchangeSuccList.toArray(new DynamicObject[0]), MatchBizTypeEnum.EXCHANGE.getValue(), direction, opNumber);

                    succIdList.addAll(exchangeSuccessIds);
                    getOperationResult().setSuccessPkIds(succIdList);//成功时返回成功单据id列表
                    getOperationResult().setSuccess(true);//返回成功
                    failIdSet.removeAll(exchangeSuccessIds);//匹配成功的从失败集合中移除
                }
            }

            if (!EmptyUtil.isEmpty(failIdSet)) {
                List<DynamicObject> firstFailList = Arrays.stream(dataEntities).filter(e -> failIdSet.contains(e.getPkValue())).collect(Collectors.toList());
                logger.info("firstFailList size is:" + firstFailList.size());
                //收款结算匹配
                HashSet<Object> recSuccessIds = AutoMatchScheDuleHelper.autoMatch(firstFailList, MatchBizTypeEnum.REC, true, direction);
                if (!EmptyUtil.isEmpty(recSuccessIds)) {
                    List<DynamicObject> recSuccList = Arrays.stream(dataEntities).filter(e -> recSuccessIds.contains(e.getPkValue())).collect(Collectors.toList());
                    logger.info("recSuccList size is:" + recSuccList.size());
                    IntelRecPayAutoMatchTaskHelper.autoMatch(recSuccList.toArray(new DynamicObject[0]), MatchBizTypeEnum.REC.getValue(), direction, opNumber);

                    succIdList.addAll(recSuccessIds);
                    getOperationResult().setSuccessPkIds(succIdList);//成功时返回成功单据id列表
                    getOperationResult().setSuccess(true);//返回成功
                    failIdSet.removeAll(recSuccessIds);//匹配成功的从失败集合中移除
                }
            }

        } catch (Exception e) {
            // Errors are added only for ids still in `failIdSet`. An exception in the first stage
            // leaves that set empty, so no per-id errors are added, but success is still set
            // false.
            for (Object failId : failIdSet) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(e.getMessage());
                operateErrorInfo.setPkValue(failId);
                errors.add(operateErrorInfo);
            }
            // Ids with errors are removed from the success list so that no id is reported as both
            // succeeded and failed.
            getOperationResult().getSuccessPkIds().removeAll(failIdSet);
            getOperationResult().setAllErrorInfo(errors);
            getOperationResult().setSuccess(false);
            logger.info("PayAutoMatchScheduleService.process error:", e);
            return;
        }

        // 没有匹配上的日记账明细
        if (EmptyUtil.isNoEmpty(failIdSet)) {
            for (Object failId : failIdSet) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                // A localized message saying automatic matching found nothing, either because no
                // matching rule is configured or because no business bill matched the rules.
                operateErrorInfo.setMessage(ResManager.loadKDString("自动匹配结果为空，可能是因为未配置自动匹配规则，或根据规则未匹配到业务单据。", "PayAutoMatchScheduleService_1", "tmc-bei-business", new Object[0]));
                operateErrorInfo.setPkValue(failId);
                errors.add(operateErrorInfo);
            }
            getOperationResult().getSuccessPkIds().removeAll(failIdSet);
            getOperationResult().setAllErrorInfo(errors);
            getOperationResult().setSuccess(false);
        }
    }
}
