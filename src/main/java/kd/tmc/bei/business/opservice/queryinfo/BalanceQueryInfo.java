/*
 * Describes the balance query for one bank account and one currency, built from a shared
 * BalanceQueryParam. The param is fixed at construction. The account, the currency and the list of
 * account numbers to query are filled in later through setters.
 */
package kd.tmc.bei.business.opservice.queryinfo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.bei.business.opservice.param.BalanceQueryParam;

/**
 * 一个银行账户一个币别的余额查询信息
 */
public class BalanceQueryInfo {
    /**
     * Final reference to the caller's parameter object. Several info objects can point to the same
     * param, so a change to its id list is seen by all of them.
     */
    private final BalanceQueryParam balanceQueryParam;
    private DynamicObject bankAcct;
    private DynamicObject currency;
    /**
     * Starts as an empty mutable list. setBankAccts replaces it with the caller's list rather than
     * copying it.
     */
    private List<String> bankAccts = new ArrayList<>();
    private String billNo;
    private Long requestId;

    public BalanceQueryInfo(BalanceQueryParam balanceQueryParam) {
        this.balanceQueryParam = balanceQueryParam;
    }

    public BalanceQueryParam getBalanceQueryParam() {
        return balanceQueryParam;
    }

    public DynamicObject getBankAcct() {
        return bankAcct;
    }

    public void setBankAcct(DynamicObject bankAcct) {
        this.bankAcct = bankAcct;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }

    /** 查询的银行账号 */
    public List<String> getBankAccts() {
        return bankAccts;
    }

    public void setBankAccts(List<String> bankAccts) {
        this.bankAccts = bankAccts;
    }

    public String getBillNo() {
        return billNo;
    }

    public Long getRequestId() {
        return requestId;
    }
}
