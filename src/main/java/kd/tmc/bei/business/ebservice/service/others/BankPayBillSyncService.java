/*
 * Re-sends the current payment status of bank bills back to the business bills they were generated
 * from. sync checks the entity name and picks the bank entity: bank agent bills for agent pay
 * bills, bank pay bills otherwise. It loads the bank bills that point to the given business bills
 * and whose status is not BIT_BACK, and turns each into a SyncStatusInfo through payInfo or
 * agentInfo. Each result is pushed to a remote business service and collected. Business bill ids
 * that got no result are added as ERROR entries at the end. One shared instance is handed out by
 * getInstance.
 */
package kd.tmc.bei.business.ebservice.service.others;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

/**
 * 业务单据状态同步：把银行单据当前的付款状态再次同步给来源业务单据（付款单、代发单、调拨处理单）
 */
public class BankPayBillSyncService {
    /**
     * Holds no per-call state; everything sync needs is passed in or loaded inside the call.
     */
    private static final BankPayBillSyncService INSTANCE = new BankPayBillSyncService();

    public static BankPayBillSyncService getInstance() {
        return INSTANCE;
    }

    /**
     * @param entityName    业务单据实体：cas_paybill、ifm_transhandlebill（银行付款单）或 cas_agentpaybill（代发单）
     * @param payBillIdList 业务单据 id
     * @return 每张业务单据一条结果；没有银行单据的业务单据为失败
     */
    public List<SyncStatusInfo> sync(String entityName, List<Long> payBillIdList) {
        // Agent pay bills are the only case that reads bank agent bills, and the only case that
        // skips the source-type check.
        boolean isAgent = "cas_agentpaybill".equals(entityName);
        // Any entity other than the three listed throws IllegalArgumentException, with the entity
        // name as its message.
        if (!isAgent && !"cas_paybill".equals(entityName) && !"ifm_transhandlebill".equals(entityName)) {
            throw new IllegalArgumentException(entityName);
        }
        String bankEntityName = isAgent ? "bei_bankagentpay" : "bei_bankpaybill";
        // This first query fetches only ids: bills whose source bill id is in the list, minus
        // those whose status equals BIT_BACK.
        DynamicObject[] bankBills = TmcDataServiceHelper.load(bankEntityName, "id",
                new QFilter[]{new QFilter("sourcebillid", "in", payBillIdList),
                        new QFilter("billstatus", "!=", BillStatusEnum.BIT_BACK.getValue())});
        // The bills are reloaded by those ids with the full entity type, so that fields such as
        // bankpaystate, paytime and the entrys collection are filled.
        bankBills = TmcDataServiceHelper.load(Arrays.stream(bankBills).map(DynamicObject::getPkValue).toArray(),
                kd.bos.entity.EntityMetadataCache.getDataEntityType(bankEntityName));
        List<SyncStatusInfo> resultList = new ArrayList<>(payBillIdList.size());
        // Holds the ids of business bills that got at least one result. A business bill with
        // several bank bills gets one result per bank bill, so the list can be longer than the
        // input.
        Set<Long> synced = new LinkedHashSet<>();
        for (DynamicObject bankBill : bankBills) {
            // Bank pay bills serve both pay bills and transfer handle bills. A bank bill whose
            // source type differs from the requested entity is skipped, and a blank source type
            // counts as a pay bill.
            if (!isAgent && !entityName.equals(sourceEntity(bankBill))) {
                continue;
            }
            SyncStatusInfo syncInfo = isAgent ? agentInfo(bankBill) : payInfo(bankBill);
            syncInfo.setEntityType(entityName);
            syncInfo.setBankBillId(bankBill.getLong("id"));
            syncInfo.setPayBillId(bankBill.getLong("sourcebillid"));
            syncInfo.setBatchSeqId(bankBill.getString("serialnumber"));
            // SUCCESS is set before the remote call. An exception from invokeBizService propagates
            // out of sync, and no list is returned.
            syncInfo.setStatusCode(EBResultStatusCode.SUCCESS);
            // Transfer handle bills go to the ifm service, and pay and agent pay bills go to the
            // cas service. Both receive the entity name and the info as JSON.
            if ("ifm_transhandlebill".equals(entityName)) {
                DispatchServiceHelper.invokeBizService("tmc", "ifm", "ifmEbService", "syncBankBillStatus",
                        new Object[]{entityName, SerializationUtils.toJsonString(syncInfo)});
            } else {
                DispatchServiceHelper.invokeBizService("fi", "cas", "casEbService", "syncBankBillStatus",
                        new Object[]{entityName, SerializationUtils.toJsonString(syncInfo)});
            }
            synced.add(syncInfo.getPayBillId());
            resultList.add(syncInfo);
        }
        // Input [1,2,3] with bank bills only for 1 and 3 gives results for 1 and 3 in load order,
        // then ERROR for 2. A duplicated missing id gets one ERROR per occurrence.
        for (Long payBillId : payBillIdList) {
            if (!synced.contains(payBillId)) {
                SyncStatusInfo missing = new SyncStatusInfo();
                missing.setEntityType(entityName);
                missing.setPayBillId(payBillId);
                missing.setStatusCode(EBResultStatusCode.ERROR);
                missing.setErrMsg(ResManager.loadKDString("业务单据没有对应的银行单据，不能同步付款状态。", "BankPayBillSyncService_0", "tmc-bei-business"));
                resultList.add(missing);
            }
        }
        return resultList;
    }

    /**
     * A blank srcbilltype means the bank bill came from a pay bill.
     */
    private static String sourceEntity(DynamicObject bankPayBill) {
        String srcBillType = bankPayBill.getString("srcbilltype");
        return EmptyUtil.isEmpty(srcBillType) ? "cas_paybill" : srcBillType;
    }

    private static SyncStatusInfo payInfo(DynamicObject bankPayBill) {
        SyncStatusInfo syncInfo = new SyncStatusInfo();
        syncInfo.setBankPayStatus(bankPayBill.getString("bankpaystate"));
        SyncStatusDetail detail = new SyncStatusDetail();
        detail.setEbStatusMsg(bankPayBill.getString("bankreturnmsg"));
        detail.setBankDetailSeqId(bankPayBill.getString("statementrefno"));
        // The pay date is carried only when the bank pay status equals TS; any other state leaves
        // it unset.
        if (BeBillStatusEnum.TS.getValue().equals(syncInfo.getBankPayStatus())) {
            detail.setPayDate(bankPayBill.getDate("paytime"));
        }
        detail.setRenote(bankPayBill.getBoolean("isrefund"));
        List<SyncStatusDetail> details = new ArrayList<>(1);
        details.add(detail);
        syncInfo.setDetailList(details);
        return syncInfo;
    }

    /**
     * Builds one detail per entry, linked to the business entry by sourceentryid. No entries gives
     * an empty detail list.
     */
    private static SyncStatusInfo agentInfo(DynamicObject bankAgentBill) {
        SyncStatusInfo syncInfo = new SyncStatusInfo();
        syncInfo.setBankPayStatus(bankAgentBill.getString("paystate"));
        List<SyncStatusDetail> details = new ArrayList<>();
        for (DynamicObject entry : bankAgentBill.getDynamicObjectCollection("entrys")) {
            SyncStatusDetail detail = new SyncStatusDetail();
            detail.setBankEntryPayStatus(entry.getString("status"));
            detail.setEbStatusMsg(entry.getString("bankreturnmsg"));
            detail.setBankDetailSeqId(entry.getString("bankcheckflag"));
            detail.setPayBillEntryId(entry.getLong("sourceentryid"));
            details.add(detail);
        }
        syncInfo.setDetailList(details);
        return syncInfo;
    }
}
