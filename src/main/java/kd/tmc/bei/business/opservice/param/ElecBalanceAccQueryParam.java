/*
 * Mutable holder for a balance statement query: the bank account, the currency, the month range,
 * whether to query the bank, and a set of keys for statements already finished. Every field is set
 * through setters, and the subclass ElecBalanceQueryParam turns on queryFromBank by default.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 余额对账单查询参数：银行账户、币别、起止月份；已完成对账的账号+币别+月份（finishKey）不再处理
 */
public class ElecBalanceAccQueryParam {
    private DynamicObject bankAcct;
    private DynamicObject currency;
    private Date beginMonth;
    private Date endMonth;
    /**
     * False unless it is set. ElecBalanceQueryParam sets it to true in its constructor.
     */
    private boolean queryFromBank;
    /**
     * Starts as an empty set. getFinishKey returns this same set, so callers add keys to it
     * directly. setFinishKey replaces the set, and a null argument leaves the field null.
     */
    private Set<String> finishKey = new HashSet<>();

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

    public Date getBeginMonth() {
        return beginMonth;
    }

    public void setBeginMonth(Date beginMonth) {
        this.beginMonth = beginMonth;
    }

    public Date getEndMonth() {
        return endMonth;
    }

    public void setEndMonth(Date endMonth) {
        this.endMonth = endMonth;
    }

    public boolean isQueryFromBank() {
        return queryFromBank;
    }

    public void setQueryFromBank(boolean queryFromBank) {
        this.queryFromBank = queryFromBank;
    }

    public Set<String> getFinishKey() {
        return finishKey;
    }

    public void setFinishKey(Set<String> finishKey) {
        this.finishKey = finishKey;
    }
}
