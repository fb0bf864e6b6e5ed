// Stand-in for the base library's bank call result.
package kd.tmc.fbp.service.ebservice.data;

import kd.bos.exception.ErrorCode;

public class EBResult {
    private EBResultStatusCode statusCode;
    private String errMsg;
    private ErrorCode errCode;
    private Long bankBillId;
    private Long payBillId;
    private Long bankBillEntryId;

    public EBResult() {
    }

    public EBResult(EBResultStatusCode statusCode, String errMsg) {
        this.statusCode = statusCode;
        this.errMsg = errMsg;
    }

    public EBResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(EBResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public ErrorCode getErrCode() {
        return errCode;
    }

    public void setErrCode(ErrorCode errCode) {
        this.errCode = errCode;
    }

    public Long getBankBillId() {
        return bankBillId;
    }

    public void setBankBillId(Long bankBillId) {
        this.bankBillId = bankBillId;
    }

    public Long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }

    public Long getBankBillEntryId() {
        return bankBillEntryId;
    }

    public void setBankBillEntryId(Long bankBillEntryId) {
        this.bankBillEntryId = bankBillEntryId;
    }
}
