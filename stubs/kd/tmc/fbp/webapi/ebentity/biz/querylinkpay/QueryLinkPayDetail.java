// Stand-in for the base library's linked payment status: its status and the payments of its legs.
package kd.tmc.fbp.webapi.ebentity.biz.querylinkpay;

import java.util.ArrayList;
import java.util.List;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

public class QueryLinkPayDetail {
    private String detailSeqID;
    private String batchSeqID;
    private String status;
    private String statusMsg;
    private List<PayDetail> details = new ArrayList<>();

    public String getDetailSeqID() {
        return detailSeqID;
    }

    public void setDetailSeqID(String detailSeqID) {
        this.detailSeqID = detailSeqID;
    }

    public String getBatchSeqID() {
        return batchSeqID;
    }

    public void setBatchSeqID(String batchSeqID) {
        this.batchSeqID = batchSeqID;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }

    public List<PayDetail> getDetails() {
        return details;
    }

    public void setDetails(List<PayDetail> details) {
        this.details = details;
    }
}
