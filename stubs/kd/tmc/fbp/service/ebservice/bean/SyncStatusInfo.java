// Stand-in for the base library's payment status of one bank bill, as sent to its source application.
package kd.tmc.fbp.service.ebservice.bean;

import java.util.ArrayList;
import java.util.List;
import kd.tmc.fbp.service.ebservice.data.EBResult;

public class SyncStatusInfo extends EBResult {
    private String batchSeqId;
    private String entityType;
    private String bankPayStatus;
    private boolean bankPay;
    private List<SyncStatusDetail> detailList = new ArrayList<>();

    public String getBatchSeqId() {
        return batchSeqId;
    }

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getBankPayStatus() {
        return bankPayStatus;
    }

    public void setBankPayStatus(String bankPayStatus) {
        this.bankPayStatus = bankPayStatus;
    }

    public boolean isBankPay() {
        return bankPay;
    }

    public void setBankPay(boolean bankPay) {
        this.bankPay = bankPay;
    }

    public List<SyncStatusDetail> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<SyncStatusDetail> detailList) {
        this.detailList = detailList;
    }
}
