/*
 * Mutable holder for a statement download: the bank account, the currency, and the start and end
 * dates. Each field is null until its setter is called. Nothing here checks that beginDate comes
 * before endDate, and nothing here checks that any field is present.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 电子对账单下载参数：银行账户、币别、起止日期
 */
public class ElecStatementPram {
    private DynamicObject bankAcct;
    private DynamicObject currency;
    private Date beginDate;
    private Date endDate;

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

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
