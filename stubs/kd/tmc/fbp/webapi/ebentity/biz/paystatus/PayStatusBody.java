// Stand-in for the base library's body of a manual payment status change request.
package kd.tmc.fbp.webapi.ebentity.biz.paystatus;

import java.util.ArrayList;
import java.util.List;

public class PayStatusBody {
    private int totalCount;
    private List<PayStatusDetail> details = new ArrayList<>();

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<PayStatusDetail> getDetails() {
        return details;
    }

    public void setDetails(List<PayStatusDetail> details) {
        this.details = details;
    }
}
