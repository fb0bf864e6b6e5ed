// Stand-in for the platform's list page parameters.
package kd.bos.list;

import java.util.HashMap;
import java.util.Map;

public class ListShowParameter {
    private final Map<String, Object> customParams = new HashMap<>();
    private String billFormId;

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }
}
