/*
 * Holds one bank account's predicted opening date for a bank function, together with the two flags
 * that result from comparing that date with a query period. Only the account id is fixed at
 * construction; the date, the flags and the account record are filled in through the setters.
 */
package kd.tmc.bei.business.bean;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 银行账户某项银企功能的预计开通日期，与查询期间比较的结果：
 * permit 开通日期晚于结束日期（不允许查询），change 开通日期在期间内（从开通日期起查询）
 */
public class AccountPredictDateResult {
    private final long accountId;
    private DynamicObject accountBank;
    private Date predictDate;
    private boolean permit;
    private boolean change;

    /**
     * Keeps only the account id, so predictDate starts as null and both flags start as false until
     * they are set.
     */
    public AccountPredictDateResult(String bankFunction, long compId, long accountId, Date startDate, Date endDate) {
        this.accountId = accountId;
    }

    public AccountPredictDateResult(String bankFunction, Date startDate, Date endDate, DynamicObject accountBank) {
        // accountBank and its "company" reference must both be non-null, because both ids are read
        // from them before the record itself is stored.
        this(bankFunction, accountBank.getDynamicObject("company").getLong("id"), accountBank.getLong("id"), startDate, endDate);
        this.accountBank = accountBank;
    }

    public Long getAccountId() {
        return accountId;
    }

    public DynamicObject getAccountBank() {
        return accountBank;
    }

    public void setAccountBank(DynamicObject accountBank) {
        this.accountBank = accountBank;
    }

    public Date getPredictDate() {
        return predictDate;
    }

    public void setPredictDate(Date predictDate) {
        this.predictDate = predictDate;
    }

    public boolean isPermit() {
        return permit;
    }

    public void setPermit(boolean permit) {
        this.permit = permit;
    }

    public boolean isChange() {
        return change;
    }

    public void setChange(boolean change) {
        this.change = change;
    }
}
