// Stand-in for the base library's payment body: a batch of payment details, sent and answered.
package kd.tmc.fbp.webapi.ebentity.biz.pay;

import java.util.ArrayList;
import java.util.List;

public class PayBody {
    private String batchSeqID;
    private String batchBizNo;
    private String totalAmount;
    private int totalCount;
    private List<PayDetail> details = new ArrayList<>();

    public String getBatchSeqID() {
        return batchSeqID;
    }

    public void setBatchSeqID(String batchSeqID) {
        this.batchSeqID = batchSeqID;
    }

    public String getBatchBizNo() {
        return batchBizNo;
    }

    public void setBatchBizNo(String batchBizNo) {
        this.batchBizNo = batchBizNo;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<PayDetail> getDetails() {
        return details;
    }

    public void setDetails(List<PayDetail> details) {
        this.details = details;
    }
}
