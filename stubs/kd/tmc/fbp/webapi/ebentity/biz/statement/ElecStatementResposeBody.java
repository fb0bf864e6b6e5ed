// Stand-in for the base library's answer to an electronic statement request.
package kd.tmc.fbp.webapi.ebentity.biz.statement;

import java.util.ArrayList;
import java.util.List;

public class ElecStatementResposeBody {
    private List<StatementDetail> details = new ArrayList<>();

    public List<StatementDetail> getDetails() {
        return details;
    }

    public void setDetails(List<StatementDetail> details) {
        this.details = details;
    }
}
