// Stand-in for the base library's payment trace entries: one line per bank bill and step.
package kd.tmc.fbp.common.log.builder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PayTraceLogBankBillBuilder {
    private final List<DynamicObject> bankBills;
    private final String level;
    private final String step;
    private final String action;
    private final String message;
    private final Exception error;

    public PayTraceLogBankBillBuilder(List<DynamicObject> bankBills, String level, String step, String action, String message, Exception error) {
        this.bankBills = bankBills;
        this.level = level;
        this.step = step;
        this.action = action;
        this.message = message;
        this.error = error;
    }

    public List<String> build() {
        List<String> entries = new ArrayList<>(bankBills.size());
        for (DynamicObject bill : bankBills) {
            entries.add(level + " " + step + "." + action + " " + bill.getDataEntityType().getName() + " " + bill.getPkValue()
                    + (message == null ? "" : " " + message) + (error == null ? "" : " " + error));
        }
        return entries;
    }
}
