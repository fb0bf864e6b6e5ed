package kd.tmc.bei.business.validate;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

class WorkbenchCancelEnterTest {

    private static final String DATA = "workbench-cancel.json";

    @Test
    void receiptWhoseBillIsAuditedIsRefusedAndOneStillOpenPasses() throws Exception {
        JSONObject out = StartRunner.run("validate", "validate.workbench.RecCancelEnterValidator", "bei_transdetail", DATA,
                "--ids", "1001,1002,1005");
        assertTrue(StartRunner.error(out, 1001).contains("TD-1001"));
        assertNull(StartRunner.error(out, 1002));
        assertTrue(StartRunner.passed(out, 1002));
        // entered by auto-matching, not by generating a bill
        assertTrue(StartRunner.error(out, 1005).contains("TD-1005"));
    }

    @Test
    void paymentWhoseBillIsAuditedIsRefusedAndOneStillOpenPasses() throws Exception {
        JSONObject out = StartRunner.run("validate", "validate.workbench.PassiveCancelEnterValidator", "bei_transdetail", DATA,
                "--ids", "1003,1004");
        assertTrue(StartRunner.error(out, 1003).contains("TD-1003"));
        assertTrue(StartRunner.passed(out, 1004));
    }
}
