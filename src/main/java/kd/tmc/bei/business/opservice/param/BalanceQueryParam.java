/*
 * Holds the inputs for one balance query: the currency, a date range, and a list of bank account
 * ids. All fields are set once through the constructor and are only read after that.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 余额查询参数：币别、起止日期、银行账户
 */
public class BalanceQueryParam {
    private DynamicObject currency;
    private Date beginDate;
    private Date endDate;
    /**
     * The default empty list is always replaced by the constructor argument. A caller that passes
     * null gets null back from getIdList.
     */
    private List<Long> idList = new ArrayList<>();

    public BalanceQueryParam(DynamicObject currency, Date beginDate, Date endDate, List<Long> idList) {
        this.currency = currency;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.idList = idList;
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

    public List<Long> getIdList() {
        return idList;
    }
}
