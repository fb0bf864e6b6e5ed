/*
 * Picks the bank service object for each bank-enterprise request. Payment, payment-status query
 * and status update are chosen by the bill's entity, while the detail, balance, receipt,
 * login-list, account-sync, reconciliation and statement requests map directly to one service
 * each. Every method only builds a service from its arguments and returns it. The
 * balance-reconciliation methods all share one operate service, told apart by an action name and
 * an options map.
 */
package kd.tmc.bei.business.ebservice;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.bei.business.ebservice.service.acct.BankAcctSyncService;
import kd.tmc.bei.business.ebservice.service.acct.BankLoginListService;
import kd.tmc.bei.business.ebservice.service.detail.BatchBalanceService;
import kd.tmc.bei.business.ebservice.service.detail.DetailQueryService;
import kd.tmc.bei.business.ebservice.service.detail.ELecStatementService;
import kd.tmc.bei.business.ebservice.service.detail.ElecReceiptService;
import kd.tmc.bei.business.ebservice.service.elecacc.ElecBalanceAccOperateService;
import kd.tmc.bei.business.ebservice.service.elecacc.ElecBalanceAccQueryService;
import kd.tmc.bei.business.ebservice.service.pay.BankAgentPayService;
import kd.tmc.bei.business.ebservice.service.pay.BankPayService;
import kd.tmc.bei.business.ebservice.service.pay.BankTransDownPayService;
import kd.tmc.bei.business.ebservice.service.pay.BankTransUpPayService;
import kd.tmc.bei.business.ebservice.service.query.BankEntryPayQueryService;
import kd.tmc.bei.business.ebservice.service.query.BankLinkPayQueryService;
import kd.tmc.bei.business.ebservice.service.query.BankPayQueryService;
import kd.tmc.bei.business.ebservice.service.update.BankAgentUpdateService;
import kd.tmc.bei.business.ebservice.service.update.BankPayUpdateService;
import kd.tmc.bei.business.ebservice.service.update.BankTransDownUpdateService;
import kd.tmc.bei.business.ebservice.service.update.BankTransUpUpdateService;
import kd.tmc.bei.business.opservice.param.BalanceReconciliationParam;
import kd.tmc.bei.business.opservice.param.ElecBalanceAccQueryParam;
import kd.tmc.bei.business.opservice.param.ElecBalanceQueryParam;
import kd.tmc.bei.business.opservice.param.ElecStatementPram;
import kd.tmc.bei.business.opservice.param.QueryBalanceReconciliationParam;
import kd.tmc.bei.business.opservice.param.UpdateBalanceReconciliationParam;
import kd.tmc.bei.business.opservice.queryinfo.BalanceQueryInfo;
import kd.tmc.bei.business.opservice.queryinfo.ReceiptQueryInfo;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.bei.business.opservice.result.ELecStatementResult;
import kd.tmc.bei.business.opservice.result.ElecBalanceResult;
import kd.tmc.bei.business.opservice.result.ElecReceiptResult;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBGetLoginListResult;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.service.IEBService;

/**
 * 银企服务工厂：按单据实体取付款、付款状态查询与修改服务，以及各类查询服务
 */
public class EBServiceFactory {

    /**
     * 上划单的一条分录付款
     */
    public static IEBService<List<SyncStatusInfo>> getPayService(DynamicObject bankBill, DynamicObject entry, boolean isBankPay) {
        // A transfer-up bill is paid one entry at a time, so this overload does no entity check
        // and always yields the transfer-up pay service.
        return new BankTransUpPayService(bankBill, entry, isBankPay);
    }

    /**
     * 一批同实体单据付款：银行付款单、代发单、下拨单
     */
    public static IEBService<List<SyncStatusInfo>> getPayService(List<DynamicObject> bankBillList, boolean isBankPay) {
        // Only the first bill's entity is read, so the list must be non-empty and hold bills of a
        // single entity. Any entity other than the three below raises an IllegalArgumentException
        // carrying the entity name.
        String entityName = bankBillList.get(0).getDataEntityType().getName();
        switch (entityName) {
            case "bei_bankpaybill":
                return new BankPayService(bankBillList, isBankPay);
            case "bei_bankagentpay":
                return new BankAgentPayService(bankBillList, isBankPay);
            case "bei_banktransdownbill":
                return new BankTransDownPayService(bankBillList, isBankPay);
            default:
                throw new IllegalArgumentException(entityName);
        }
    }

    /**
     * 上划单的一条分录的付款状态查询
     */
    public static IEBService<EBResult> getQueryPayService(DynamicObject bankBill, DynamicObject entry, boolean isForceQuery) {
        // As with payment, a single entry always goes to the entry query service.
        return new BankEntryPayQueryService(bankBill, entry, isForceQuery);
    }

    /**
     * 同一批次单据的付款状态查询；联动支付的银行付款单按环节查询
     */
    public static IEBService<EBResult> getQueryPayService(List<DynamicObject> bankBillList, boolean isForceQuery) {
        // The choice rests on the first bill: a bank pay bill with islinkpay set goes to the
        // linked-pay query, and any other bank pay bill goes to the plain one. Any other entity,
        // such as bei_bankagentpay, gets the entry query service with no error raised.
        String entityName = bankBillList.get(0).getDataEntityType().getName();
        if ("bei_bankpaybill".equals(entityName)) {
            if (bankBillList.get(0).getBoolean("islinkpay")) {
                return new BankLinkPayQueryService(bankBillList, isForceQuery);
            }
            return new BankPayQueryService(bankBillList, isForceQuery);
        }
        return new BankEntryPayQueryService(bankBillList, isForceQuery);
    }

    /**
     * 上划单的一条分录的付款状态修改
     */
    public static IEBService<EBResult> getUpdateService(DynamicObject bankBill, DynamicObject entry, Map<Long, String> updateStatusMap) {
        // This is the same single-entry route as payment and query, here used for status updates;
        // the status map is passed through as given.
        return new BankTransUpUpdateService(bankBill, entry, updateStatusMap);
    }

    /**
     * 一张单据的付款状态修改
     */
    public static IEBService<EBResult> getUpdateService(DynamicObject bankBill, Map<Long, String> updateStatusMap) {
        // The single bill's entity decides among the same three entities as the batch pay
        // overload, and any other entity raises an IllegalArgumentException with its name.
        String entityName = bankBill.getDataEntityType().getName();
        switch (entityName) {
            case "bei_bankpaybill":
                return new BankPayUpdateService(bankBill, updateStatusMap);
            case "bei_bankagentpay":
                return new BankAgentUpdateService(bankBill, updateStatusMap);
            case "bei_banktransdownbill":
                return new BankTransDownUpdateService(bankBill, updateStatusMap);
            default:
                throw new IllegalArgumentException(entityName);
        }
    }

    /**
     * Each of these query methods wraps its argument in the matching service with no checks of its
     * own.
     */
    public static IEBService<TransDetailResult> getDetailQueryService(DetailQueryInfo detailQueryInfo) {
        return new DetailQueryService(detailQueryInfo);
    }

    public static IEBService<BalanceResult> getBatchBalanceService(BalanceQueryInfo balanceQueryInfo) {
        return new BatchBalanceService(balanceQueryInfo);
    }

    public static IEBService<ElecReceiptResult> getElecReceiptService(ReceiptQueryInfo queryInfo) {
        return new ElecReceiptService(queryInfo);
    }

    public static IEBService<EBGetLoginListResult> getLoginListService(DynamicObject bankAcct) {
        return new BankLoginListService(bankAcct);
    }

    public static IEBService<EBResult> syncBankAcct(DynamicObject bankAcct, boolean isDelete) {
        return new BankAcctSyncService(bankAcct, isDelete);
    }

    public static IEBService<EBResult> syncBankAccts(List<DynamicObject> bankAccts, boolean isDelete) {
        return new BankAcctSyncService(bankAccts, isDelete);
    }

    /**
     * This method and the next build the same query service, one from a balance query parameter
     * and the other from an account query parameter.
     */
    public static IEBService<ElecBalanceResult> getElecBalanceQueryService(ElecBalanceQueryParam queryParam) {
        return new ElecBalanceAccQueryService(queryParam);
    }

    public static IEBService<ElecBalanceResult> getElecBalanceAccQueryService(ElecBalanceAccQueryParam queryParam) {
        return new ElecBalanceAccQueryService(queryParam);
    }

    /**
     * Commit and sync pass an empty, immutable options map; only the reconciliation bill is taken
     * from the parameter.
     */
    public static IEBService<ElecBalanceResult> getElecBalanceAccCommitBeService(BalanceReconciliationParam param) {
        return new ElecBalanceAccOperateService("commit", param.getElecBalanceBill(), Collections.emptyMap());
    }

    public static IEBService<ElecBalanceResult> getElecBalanceAccFeedBackService(UpdateBalanceReconciliationParam param) {
        // Map.of rejects null values, so a missing reason is sent as an empty string.
        return new ElecBalanceAccOperateService("feedback", param.getElecBalanceBill(),
                Map.of("agree", param.isAgree(), "reason", param.getReason() == null ? "" : param.getReason()));
    }

    public static IEBService<ElecBalanceResult> getElecBalanceAccSyncService(QueryBalanceReconciliationParam param) {
        return new ElecBalanceAccOperateService("sync", param.getElecBalanceBill(), Collections.emptyMap());
    }

    public static IEBService<ElecBalanceResult> getMatchElecBalanceService(DynamicObject elecBalanceBill, Boolean isMatch) {
        // A null isMatch counts as false, which also keeps null out of Map.of.
        return new ElecBalanceAccOperateService("match", elecBalanceBill, Map.of("match", Boolean.TRUE.equals(isMatch)));
    }

    public static IEBService<ELecStatementResult> getElecStatementService(ElecStatementPram info) {
        return new ELecStatementService(info);
    }
}
