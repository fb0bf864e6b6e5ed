// Stand-in for the base library's account synchronisation body (operation 1 add or update, 2 delete).
package kd.tmc.fbp.webapi.ebentity.biz.syncaccount;

import java.util.ArrayList;
import java.util.List;

public class SyncAccountBody {
    private int operationCode;
    private int totalCount;
    private List<Account> accounts = new ArrayList<>();

    public int getOperationCode() {
        return operationCode;
    }

    public void setOperationCode(int operationCode) {
        this.operationCode = operationCode;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<Account> getAccounts() {
        return accounts;
    }

    public void setAccounts(List<Account> accounts) {
        this.accounts = accounts;
    }
}
