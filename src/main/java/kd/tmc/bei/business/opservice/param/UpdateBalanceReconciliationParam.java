/*
 * Adds the feedback for a bill to the inherited balance statement bill. agree defaults to false
 * and reason defaults to null until they are set.
 */
package kd.tmc.bei.business.opservice.param;

/**
 * 余额对账单反馈参数：余额对账单、是否相符、不符原因
 */
public class UpdateBalanceReconciliationParam extends BalanceReconciliationParam {
    private boolean agree;
    private String reason;

    public boolean isAgree() {
        return agree;
    }

    public void setAgree(boolean agree) {
        this.agree = agree;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
