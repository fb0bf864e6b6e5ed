/*
 * Sets queryFromBank on construction, though a later setQueryFromBank(false) still clears it.
 */
package kd.tmc.bei.business.opservice.param;

/**
 * 电子余额查询参数：与余额对账单查询相同，总是向银行查询
 */
public class ElecBalanceQueryParam extends ElecBalanceAccQueryParam {

    public ElecBalanceQueryParam() {
        setQueryFromBank(true);
    }
}
