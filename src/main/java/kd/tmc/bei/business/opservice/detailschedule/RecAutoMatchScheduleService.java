/*
 * Runs scheduled automatic matching for receipt-direction details in afterProcess. It tries four
 * match types in a fixed order: TRANSUP, then REC, then PAY, then EXCHANGE. Every stage after the
 * first works only on the records still held in failIdSet. Any stage that matches records updates
 * the workbench for them under one shared opNumber and adds their ids to the success list. Ids
 * still unmatched at the end get a no-match error; if any step throws, the ids left in failIdSet
 * get the exception message instead.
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

/**
 * 收款自动匹配 后台定时任务
 * 
 */
public class RecAutoMatchScheduleService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(RecAutoMatchScheduleService.class);

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws TmcBizException {

        // Collects matched ids across stages and is set back onto the result after each stage, so
        // the result always carries every success so far.
        List<Object> succIdList = new ArrayList<>();
        // A set, so each stage's successes can be removed with removeAll.
        HashSet<Object> failIdSet = new HashSet<>();
        List<Object> allDetailIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        List<OperateErrorInfo> errors = new ArrayList<>();
        try {
            // Every stage, including PAY and EXCHANGE, is run with this receipt direction.
            String direction = "rec";

            // Generated once per run and passed to every workbench update, so all four stages
            // share the same operation number.
            String opNumber = DB.genGlobalLongId()+"";
            logger.info("dataEntities length is:" + dataEntities.length);
            // 先交易转让匹配
            HashSet<Object> tranSupSuccessIds = AutoMatchScheDuleHelper.autoMatch(Arrays.asList(dataEntities), MatchBizTypeEnum.TRANSUP, true, direction);
            // The failure set starts as every id TRANSUP did not match; for example, with ids
            // {1,2,3} and TRANSUP matching {2}, the set holds {1,3} for the REC stage.
            for (Object id : allDetailIds) {
                if (!tranSupSuccessIds.contains(id)) {
                    failIdSet.add(id);
                }
            }
            logger.info("failIdSet is:" + failIdSet.size());
            if (!EmptyUtil.isEmpty(tranSupSuccessIds)) {
                logger.info("tranSupSuccList is:" + tranSupSuccessIds.size());
                // Picks the matched records out of the original array instead of reloading them,
                // so the workbench update gets the same objects that were matched.
                List<DynamicObject> recSuccList = Arrays.stream(dataEntities).filter(e -> tranSupSuccessIds.contains(e.getPkValue())).collect(Collectors.toList());
                 logger.info("tranSupSuccList size is:" + recSuccList.size());
                  //更新收款工作台数据
                IntelRecPayAutoMatchTaskHelper.autoMatch(recSuccList.toArray(new DynamicObject[0]), MatchBizTypeEnum.TRANSUP.getValue(), direction, opNumber);
                succIdList.addAll(tranSupSuccessIds);

                // 更新操作结果
                getOperationResult().setSuccessPkIds(succIdList);
                getOperationResult().setSuccess(true);
            }
            if (!EmptyUtil.isEmpty(failIdSet)) {
                List<DynamicObject> firstFailList = Arrays.stream(dataEntities).filter(e -> failIdSet.contains(e.getPkValue())).collect(Collectors.toList());
                logger.info("firstFailList size is:" + firstFailList.size());
                // 再收付匹配
                HashSet<Object> recSupSuccessIds = AutoMatchScheDuleHelper.autoMatch(firstFailList, MatchBizTypeEnum.REC, true, direction);

                if (!EmptyUtil.isEmpty(recSupSuccessIds)) {
                    List<DynamicObject> recSuccList = Arrays.stream(dataEntities).filter(e -> recSupSuccessIds.contains(e.getPkValue())).collect(Collectors.toList());
                    logger.info("recSuccList size is:" + recSuccList.size());
                    //更新收款工作台数据
                    IntelRecPayAutoMatchTaskHelper.autoMatch(recSuccList.toArray(new DynamicObject[0]), MatchBizTypeEnum.REC.getValue(), direction, opNumber);
                    succIdList.addAll(recSupSuccessIds);

                    // 更新操作结果
                    getOperationResult().setSuccessPkIds(succIdList);
                    getOperationResult().setSuccess(true);
                    // Removing the REC successes shrinks what PAY sees; continuing the example, if
                    // REC matches {3}, only {1} goes on.
                    failIdSet.removeAll(recSupSuccessIds);
                }

            }
            if(!EmptyUtil.isEmpty(failIdSet)){
                List<DynamicObject> firstFailList = Arrays.stream(dataEntities).filter(e -> failIdSet.contains(e.getPkValue())).collect(Collectors.toList());
                logger.info("firstFailList size is:" + firstFailList.size());
                // 再付收匹配
                HashSet<Object> paySuccessIds = AutoMatchScheDuleHelper.autoMatch(firstFailList, MatchBizTypeEnum.PAY, true, direction);
                if (!EmptyUtil.isEmpty(paySuccessIds)) {
                    List<DynamicObject> paySuccList = Arrays.stream(dataEntities).filter(e -> paySuccessIds.contains(e.getPkValue())).collect(Collectors.toList());
                    logger.info("paySuccList size is:" + paySuccList.size());
                    //更新收款工作台数据
                    IntelRecPayAutoMatchTaskHelper.autoMatch(paySuccList.toArray(new DynamicObject[0]), MatchBizTypeEnum.PAY.getValue(), direction, opNumber);
                    succIdList.addAll(paySuccessIds);

                    // 更新操作结果
                    getOperationResult().setSuccessPkIds(succIdList);
                    getOperationResult().setSuccess(true);
                    failIdSet.removeAll(paySuccessIds);
                }
            }

            if(!EmptyUtil.isEmpty(failIdSet)){
                List<DynamicObject> firstFailList = Arrays.stream(dataEntities).filter(e -> failIdSet.contains(e.getPkValue())).collect(Collectors.toList());
                logger.info("firstFailList size is:" + firstFailList.size());
                // 再换汇匹配
                HashSet<Object> exchangeSuccessIds = AutoMatchScheDuleHelper.autoMatch(firstFailList, MatchBizTypeEnum.EXCHANGE, true, direction);
                if (!EmptyUtil.isEmpty(exchangeSuccessIds)) {
                    List<DynamicObject> exchangeSuccList = Arrays.stream(dataEntities).filter(e -> exchangeSuccessIds.contains(e.getPkValue())).collect(Collectors.toList());
                    logger.info("exchangeSuccList size is:" + exchangeSuccList.size());
                    //更新收款工作台数据
                    IntelRecPayAutoMatchTaskHelper.autoMatch(exchangeSuccList.toArray(new DynamicObject[0]), MatchBizTypeEnum.EXCHANGE.getValue(), direction, opNumber);
                    succIdList.addAll(exchangeSuccessIds);

                    // 更新操作结果
                    getOperationResult().setSuccessPkIds(succIdList);
                    getOperationResult().setSuccess(true);
                    failIdSet.removeAll(exchangeSuccessIds);
                }
            }

        } catch (Exception e) {
            // Each id still waiting for a match when the exception hit gets the exception text as
            // its error message.
            for (Object failId : failIdSet) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(e.getMessage());
                operateErrorInfo.setPkValue(failId);
                errors.add(operateErrorInfo);
            }
            // Removes the failed ids from the success list already on the result, so no id is
            // reported as both.
            getOperationResult().getSuccessPkIds().removeAll(failIdSet);
            getOperationResult().setAllErrorInfo(errors);
            getOperationResult().setSuccess(false);
            logger.info("PayAutoMatchScheduleService.process error:", e);
            // Returns early so the no-match block below cannot add a second error to the same ids.
            return;
        }
        // 组装提示数据
        if (EmptyUtil.isNoEmpty(failIdSet)) {
            for (Object failId : failIdSet) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(ResManager.loadKDString("自动匹配结果为空，可能是因为未配置自动匹配规则，或根据规则未匹配到业务单据。",
                        "PayAutoMatchScheduleService_1", "tmc-bei-business", new Object[0]));
                operateErrorInfo.setPkValue(failId);
                errors.add(operateErrorInfo);
            }
            // Same clean-up as in the exception path: the leftover ids come off the success list
            // before the errors are set.
            getOperationResult().getSuccessPkIds().removeAll(failIdSet);
            getOperationResult().setAllErrorInfo(errors);
            getOperationResult().setSuccess(false);
        }

    }

}
