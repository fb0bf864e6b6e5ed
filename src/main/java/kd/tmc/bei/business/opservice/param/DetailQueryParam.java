/*
 * Mutable holder for a transaction-detail download: the currency, the date range, the bank account
 * ids, and three boolean flags. It can be filled through setters after the no-argument
 * constructor, or mostly through the five-argument constructor.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 交易明细下载参数：币别（为空时取账户的全部币别）、期间、银行账户
 */
public class DetailQueryParam {
    private DynamicObject curr;
    private Date beginDate;
    private Date endDate;
    /**
     * Starts as an empty list only when the no-argument constructor is used. The five-argument
     * constructor and setIdList store whatever list they are given, null included.
     */
    private List<Long> idList = new ArrayList<>();
    /**
     * All three flags default to false.
     */
    private boolean asyncTask;
    private boolean downloadFromBank;
    private boolean schedule;

    public DetailQueryParam() {
    }

    /**
     * Does not touch downloadFromBank or schedule, so both stay false unless a setter is called
     * afterwards.
     */
    public DetailQueryParam(DynamicObject curr, Date beginDate, Date endDate, List<Long> idList, boolean asyncTask) {
        this.curr = curr;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.idList = idList;
        this.asyncTask = asyncTask;
    }

    public DynamicObject getCurr() {
        return curr;
    }

    public void setCurr(DynamicObject curr) {
        this.curr = curr;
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

    public List<Long> getIdList() {
        return idList;
    }

    public void setIdList(List<Long> idList) {
        this.idList = idList;
    }

    public boolean isAsyncTask() {
        return asyncTask;
    }

    public void setAsyncTask(boolean asyncTask) {
        this.asyncTask = asyncTask;
    }

    public boolean isDownloadFromBank() {
        return downloadFromBank;
    }

    public void setDownloadFromBank(boolean downloadFromBank) {
        this.downloadFromBank = downloadFromBank;
    }

    public boolean isSchedule() {
        return schedule;
    }

    public void setSchedule(boolean schedule) {
        this.schedule = schedule;
    }
}
