// Stand-in for the base library's answer to a balance statement request.
package kd.tmc.fbp.webapi.ebentity.biz.elecbalanceacc;

import java.util.ArrayList;
import java.util.List;

public class BalanceStatementResponseBody {
    private List<BalanceStatementDetail> balanceStatements = new ArrayList<>();

    public List<BalanceStatementDetail> getBalanceStatements() {
        return balanceStatements;
    }

    public void setBalanceStatements(List<BalanceStatementDetail> balanceStatements) {
        this.balanceStatements = balanceStatements;
    }
}
