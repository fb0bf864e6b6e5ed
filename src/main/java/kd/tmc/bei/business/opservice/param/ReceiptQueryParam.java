/*
 * Immutable holder for a receipt download: the bank account, the currency, and the start and end
 * dates. Every field is final and assigned once in the constructor. The references are stored as
 * they were passed in, and none of them is checked for null.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 电子回单下载参数：银行账户、币别、起止日期
 */
public class ReceiptQueryParam {
    private final DynamicObject accountBank;
    private final DynamicObject currency;
    private final Date beginDate;
    private final Date endDate;

    public ReceiptQueryParam(DynamicObject accountBank, DynamicObject currency, Date beginDate, Date endDate) {
        this.accountBank = accountBank;
        this.currency = currency;
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public DynamicObject getAccountBank() {
        return accountBank;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
