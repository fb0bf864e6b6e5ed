/*
 * Runs automatic matching, or its undo, for a batch of bank transaction details against business
 * bills as one TCC distributed transaction named bei_automatch. execute and cancel both go through
 * process. process rejects the batch if any detail or bill id is already locked. It then splits
 * the items into bill types listed in mTmcDb and all others, serialises each group into a
 * CommonParam stamped with one shared version, and registers TCC branches for details, bills and
 * the bank journal. Matching registers details, then bills, then the journal; undo registers
 * bills, then the journal, then details.
 */
package kd.tmc.bei.business.service.factory.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.tcc.TCCSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.business.service.factory.IAutoMatchService;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AutoMatchServiceImpl implements IAutoMatchService {

    private static final Log LOGGER = LogFactory.getLog(AutoMatchServiceImpl.class);
    private static final String MATCH_BILL_BRANCH_SCENES_CODE = "matchbill";
    private static final String MATCH_BILL_SERVICE_NAME = "AutoMatchBillTCCService";

    /**
     * The JVM creates INSTANCE only when getInstance first touches this holder, so the shared
     * instance is built lazily without explicit locking.
     */
    private static final class Singleton {
        private static final AutoMatchServiceImpl INSTANCE = new AutoMatchServiceImpl();
    }

    public static AutoMatchServiceImpl getInstance() {
        return AutoMatchServiceImpl.Singleton.INSTANCE;
    }

    @Override
    public void execute(List<AutoMatchInfoParam> tAutoMatchInfoList, String receivedWay, Map<Object, String> tRuleNameMap, boolean doExecute, Set<Object> autoRecPayBizBillIdSet) {
        process(tAutoMatchInfoList, receivedWay, tRuleNameMap, doExecute, autoRecPayBizBillIdSet, true);
    }

    @Override
    public void cancel(List<AutoMatchInfoParam> tAutoMatchInfoList, boolean isDeleteWork) {
        process(tAutoMatchInfoList, null, null, false, null, isDeleteWork);
    }

    private void process(List<AutoMatchInfoParam> tAutoMatchInfoList, String receivedWay, Map<Object, String> tRuleNameMap, boolean doExecute, Set<Object> autoRecPayBizBillIdSet, boolean isDeleteWork) {
        LOGGER.info("AutoMatchService,tAutoMatchInfoList:{},receivedWay:{},tRuleNameMap:{},doExecute:{}," +
                "autoRecPayBizBillIdSet:{}",tAutoMatchInfoList,receivedWay,tRuleNameMap,doExecute,autoRecPayBizBillIdSet);
        CommonParam tmcParam = null;
        CommonParam fiParam = null;
        // 锁定交易流水明细,批次交易流水明细不可重复执行
        List<String> transDetailIds = tAutoMatchInfoList.stream().map(t -> String.valueOf(t.getTransDetailId()))
                .distinct().collect(Collectors.toList());
        // 锁定业务单据/单据分录：有分录Id取分录Id，否则取单据Id
        List<String> businessIds = tAutoMatchInfoList.stream().map(t ->
                        EmptyUtil.isEmpty(t.getRecedBillEntryId()) ? String.valueOf(t.getRecedBillId()) : String.valueOf(t.getRecedBillEntryId()))
                .distinct().collect(Collectors.toList());

        // Each input item yields one id in both lists, so this returns only for an empty batch. A
        // null list fails earlier, at stream().
        if (transDetailIds.isEmpty() || businessIds.isEmpty()) {
            return;
        }
        // The lock check comes first, so any id already reported as locked aborts the whole batch
        // before params are built or a session is opened.
        List<String> lockTransDetailIds = TxCheckUtil.getLocked(transDetailIds);
        if(!lockTransDetailIds.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("该批次交易明细已经在匹配业务单据中，请稍后重试。", "AutoMatchService_0",
                    "tmc-bei-mservice"));
        }
        // Ids equal to "0" are dropped before the check and the lock. If every item maps to "0",
        // the bill check is skipped, but the detail ids are still locked.
        businessIds = businessIds.stream().filter(v -> !"0".equals(v)).collect(Collectors.toList());
        if (!businessIds.isEmpty()) {
            List<String> lockBusinessIds = TxCheckUtil.getLocked(businessIds);
            if (!lockBusinessIds.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("该批次业务单据已经在匹配入账处理中，请稍后重试。",
                        "AutoMatchServiceImpl_1", "tmc-bei-business"));
            }
        }

        // 资金库单据和其他单据分开处理
        List<AutoMatchInfoParam> tmcList = tAutoMatchInfoList.stream().filter(o -> AutoMatchServiceHelper.mTmcDb.contains(o.getRecedBillType())).collect(Collectors.toList());
        // Either group may be empty; its param then stays null and its bill branch is not
        // registered.
        List<AutoMatchInfoParam> fiList = tAutoMatchInfoList.stream().filter(o -> !AutoMatchServiceHelper.mTmcDb.contains(o.getRecedBillType())).collect(Collectors.toList());

        // 本次执行的版本号
        String version = String.valueOf(DB.genGlobalLongId());
        // 设置通用的公共参数
        CommonParam param = createCommonParam(tAutoMatchInfoList);
        // The full-batch param feeds the detail and bank journal branches. All three params carry
        // the same version string, so every branch of one run shares it.
        setCommonParams(param, receivedWay, tRuleNameMap, doExecute, autoRecPayBizBillIdSet, version, isDeleteWork);
        if (!tmcList.isEmpty()) {
            tmcParam = createCommonParam(tmcList);
            setCommonParams(tmcParam, receivedWay, tRuleNameMap, doExecute, autoRecPayBizBillIdSet, version, isDeleteWork);
        }
        if (!fiList.isEmpty()) {
            fiParam = createCommonParam(fiList);
            setCommonParams(fiParam, receivedWay, tRuleNameMap, doExecute, autoRecPayBizBillIdSet, version, isDeleteWork);
        }
        TCCSession session = DtxFactory.createTCC("bei_automatch");
        try {
            // 添加交易明细id和业务单据id,用于加锁
            businessIds.addAll(transDetailIds);
            // businessIds is a fresh list built by collect, so appending the detail ids does not
            // touch caller data. Bill ids and detail ids are locked together.
            session.lock(businessIds);
            if (doExecute) {
                // Both bill groups go to the same service and scene code, with the mTmcDb group
                // first.
                session.Try("tmc", "bei", "AutoMatchDetailTCCService", param, "matchdetail");
                if (tmcParam != null) {
                    session.Try("tmc", "bei", MATCH_BILL_SERVICE_NAME, tmcParam, MATCH_BILL_BRANCH_SCENES_CODE);
                }
                if (fiParam != null) {
                    session.Try("tmc", "bei", MATCH_BILL_SERVICE_NAME, fiParam, MATCH_BILL_BRANCH_SCENES_CODE);
                }
                session.Try("tmc", "bei", "AutoMatchBankJournalTCCService", param, "matchbankjournal");
            } else {// 撤销
                // Undo reverses the matching order, so details are released last.
                if (tmcParam != null) {
                    session.Try("tmc", "bei", MATCH_BILL_SERVICE_NAME, tmcParam, MATCH_BILL_BRANCH_SCENES_CODE);
                }
                if (fiParam != null) {
                    session.Try("tmc", "bei", MATCH_BILL_SERVICE_NAME, fiParam, MATCH_BILL_BRANCH_SCENES_CODE);
                }
                session.Try("tmc", "bei", "AutoMatchBankJournalTCCService", param, "matchbankjournal");
                session.Try("tmc", "bei", "AutoMatchDetailTCCService", param, "matchdetail");
            }
        } catch (Exception e) {
            LOGGER.error("AutoMatchService tcc error", e);
            // A failure while locking or registering any branch rolls the session back and is
            // rethrown as a KDBizException that carries only the message.
            session.rollback();
            throw new KDBizException(e.getMessage());
        }
        session.commit();
    }

    private CommonParam createCommonParam(List<AutoMatchInfoParam> tAutoMatchInfoList) {
        CommonParam param = new CommonParam();
        // Branch services receive the list as a JSON string under AutoMatchInfoList, not as the
        // list objects.
        param.put("AutoMatchInfoList", SerializationUtils.toJsonString(tAutoMatchInfoList));
        return param;
    }

    private void setCommonParams(CommonParam param, String receivedWay, Map<Object, String> tRuleNameMap, boolean doExecute, Set<Object> autoRecPayBizBillIdSet, String version, boolean isDeleteWork) {
        // Key spellings such as receredway and DoExecute must match exactly what the branch
        // services read.
        param.put("receredway", receivedWay);
        if (tRuleNameMap == null) {
            tRuleNameMap = new java.util.HashMap<>(2);
        }
        param.put("rulename", tRuleNameMap);
        param.put("DoExecute", doExecute);
        if (autoRecPayBizBillIdSet == null) {
            autoRecPayBizBillIdSet = new java.util.HashSet<>();
        }
        param.put("autoRecPayBizBillId", autoRecPayBizBillIdSet);
        param.put("version", version);
        param.put("isDeleteWork", isDeleteWork);
    }

}
