// Stand-in for the base library's result of the bank login list request.
package kd.tmc.fbp.service.ebservice.data;

import java.util.ArrayList;
import java.util.List;

public class EBGetLoginListResult extends EBResult {
    private List<String> loginList = new ArrayList<>();

    public List<String> getLoginList() {
        return loginList;
    }

    public void setLoginList(List<String> loginList) {
        this.loginList = loginList;
    }
}
