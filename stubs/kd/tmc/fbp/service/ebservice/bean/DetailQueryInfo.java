// Stand-in for the base library's transaction detail query: account, currency, days and paging.
package kd.tmc.fbp.service.ebservice.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class DetailQueryInfo {
    private List<Long> idList = new ArrayList<>();
    private DynamicObject bankAcct;
    private List<String> bankAccts = new ArrayList<>();
    private DynamicObject curr;
    private Date beginDate;
    private Date endDate;
    private Long orgId;
    private String billNo;
    private Long requestId;
    private boolean asyncTask;
    private boolean downloadFromBank;
    private boolean schedule;
    private boolean success;
    private boolean lastPage;
    private int pageNum;
    private int pageSize;

    public List<Long> getIdList() {
        return idList;
    }

    public void setIdList(List<Long> idList) {
        this.idList = idList;
    }

    public DynamicObject getBankAcct() {
        return bankAcct;
    }

    public void setBankAcct(DynamicObject bankAcct) {
        this.bankAcct = bankAcct;
    }

    public List<String> getBankAccts() {
        return bankAccts;
    }

    public void setBankAccts(List<String> bankAccts) {
        this.bankAccts = bankAccts;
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

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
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

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public DetailQueryInfo() {
        this.success = true;
        this.pageNum = 1;
        this.pageSize = 100;
    }

    @Override
    public String toString() {
        return "DetailQueryInfo{bankAcct=" + (bankAcct == null ? null : bankAcct.getPkValue()) + ", curr="
                + (curr == null ? null : curr.getPkValue()) + ", beginDate=" + beginDate + ", endDate=" + endDate
                + ", pageNum=" + pageNum + ", downloadFromBank=" + downloadFromBank + "}";
    }
}
