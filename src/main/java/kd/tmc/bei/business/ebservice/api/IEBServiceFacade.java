/*
 * Declares the one entry point business code calls for bank-enterprise work: paying bank bills;
 * querying, correcting and syncing their pay status; downloading transaction details, balances,
 * receipts and statements; listing logins and syncing accounts; and the balance-reconciliation
 * operations. Pay and status calls take lists or arrays of bills. Downloads and queries take
 * parameter objects, several of whose types are the inputs of the request builders in this
 * package. Callers obtain the instance from EBServiceFacadeFactory.
 */
package kd.tmc.bei.business.ebservice.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.bei.business.opservice.param.BalanceReconciliationParam;
import kd.tmc.bei.business.opservice.param.ElecBalanceAccQueryParam;
import kd.tmc.bei.business.opservice.param.ElecBalanceQueryParam;
import kd.tmc.bei.business.opservice.param.ElecStatementPram;
import kd.tmc.bei.business.opservice.param.QueryBalanceReconciliationParam;
import kd.tmc.bei.business.opservice.param.ReceiptQueryParam;
import kd.tmc.bei.business.opservice.param.UpdateBalanceReconciliationParam;
import kd.tmc.bei.business.opservice.queryinfo.BalanceQueryInfo;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.bei.business.opservice.result.ELecStatementResult;
import kd.tmc.bei.business.opservice.result.ElecBalanceResult;
import kd.tmc.bei.business.opservice.result.ElecReceiptResult;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBGetLoginListResult;
import kd.tmc.fbp.service.ebservice.data.EBResult;

/**
 * 银企服务门面：付款、付款状态查询与修改、状态同步，以及明细、余额、回单、对账单与账户的银企请求
 */
public interface IEBServiceFacade {

    /**
     * Takes the same arguments as EBServiceExecutorFactory.createBatchPayExecutor, which splits
     * such a list into one pay service per account, currency, flag and business-type group.
     */
    List<SyncStatusInfo> pay(List<DynamicObject> bankBillList, boolean isBankPay);

    /**
     * isForceQuery is the flag QueryPayRequestBuilder turns into the operation name force_query
     * instead of query.
     */
    List<EBResult> queryPay(List<DynamicObject> bankBillList, boolean isForceQuery);

    /**
     * Each inner map has the id-to-new-status shape that UpdateRequestBuilder and
     * IEBRequestDataSource.getUpdateBody take.
     */
    List<EBResult> updateStatus(DynamicObject[] bankBills, List<Long> directUpdateIdList, Map<Long, Map<Long, String>> statusMap);

    List<SyncStatusInfo> sync(String entityName, List<Long> payBillIdList);

    TransDetailResult downTransDetails(DetailQueryInfo detailQueryInfo, DynamicObject... queryRequestRecord);

    BalanceResult queryBatchBalance(BalanceQueryInfo balanceQueryInfo, DynamicObject... queryRequestRecord);

    ElecReceiptResult downReceipt(ReceiptQueryParam receiptQueryParam);

    EBGetLoginListResult getBankLoginList(DynamicObject bankAcct);

    EBResult syncBankAcct(DynamicObject bankAcct, boolean isDelete);

    EBResult syncBankAccts(List<DynamicObject> bankAccts, boolean isDelete);

    ElecBalanceResult queryElecBalance(ElecBalanceQueryParam queryParam);

    /**
     * ElecBalanceAccQueryParam is the input BalanceStatementAccRequestBuilder turns into a yyyyMM
     * month-range query.
     */
    ElecBalanceResult queryElecBalanceAcc(ElecBalanceAccQueryParam queryParam);

    ElecBalanceResult commitBeElecBalanceAcc(BalanceReconciliationParam commitBeParam);

    ElecBalanceResult feedBackElecBalanceAcc(UpdateBalanceReconciliationParam feedBackParam);

    ElecBalanceResult syncElecBalanceAcc(QueryBalanceReconciliationParam queryParam);

    ElecBalanceResult matchElecBalance(DynamicObject elecBalanceBill, Boolean isMatch);

    ELecStatementResult downElecStatement(ElecStatementPram info);
}
