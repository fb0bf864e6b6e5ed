// Stand-in for the base library's bank log of a request: the bills it was about.
package kd.tmc.fbp.service.ebservice.log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import kd.tmc.fbp.common.log.bean.BankLogDetail;

public class BankLogInfo {
    private String entityName;
    private Long orgid;
    private String billNo;
    private Long requestId;
    private BigDecimal payTotalAmt;
    private List<BankLogDetail> logDetailList = new ArrayList<>();

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getOrgid() {
        return orgid;
    }

    public void setOrgid(Long orgid) {
        this.orgid = orgid;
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

    public BigDecimal getPayTotalAmt() {
        return payTotalAmt;
    }

    public void setPayTotalAmt(BigDecimal payTotalAmt) {
        this.payTotalAmt = payTotalAmt;
    }

    public List<BankLogDetail> getLogDetailList() {
        return logDetailList;
    }

    public void setLogDetailList(List<BankLogDetail> logDetailList) {
        this.logDetailList = logDetailList;
    }
}
