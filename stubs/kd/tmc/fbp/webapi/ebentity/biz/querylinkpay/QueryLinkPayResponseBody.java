// Stand-in for the base library's answer to a linked payment query.
package kd.tmc.fbp.webapi.ebentity.biz.querylinkpay;

import java.util.ArrayList;
import java.util.List;

public class QueryLinkPayResponseBody {
    private List<QueryLinkPayDetail> details = new ArrayList<>();

    public List<QueryLinkPayDetail> getDetails() {
        return details;
    }

    public void setDetails(List<QueryLinkPayDetail> details) {
        this.details = details;
    }
}
