package kd.tmc.bei.business.opservice.param;

/**
 * 余额对账单状态同步参数：要同步银行对账状态的余额对账单
 */
public class QueryBalanceReconciliationParam extends BalanceReconciliationParam {
}
