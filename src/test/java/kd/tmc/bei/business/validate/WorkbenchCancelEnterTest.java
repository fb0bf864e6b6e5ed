/*
 * Runs the receipt and payment cancel-entry validators over bei_transdetail records of
 * workbench-cancel.json. A detail whose generated bill is no longer in draft status is refused,
 * and one whose bill is still draft passes. For receipts, a detail entered by auto-matching rather
 * than by generating a bill is refused with its own message.
 */
package kd.tmc.bei.business.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
        assertEquals("操作失败。交易明细编号：TD-1001生成的收款单不是暂存状态，不能取消入账，请先对收款单进行处理。", StartRunner.error(out, 1001));
        // For 1002 the test asserts both that there is no message at all and that
        // StartRunner.passed is true.
        assertNull(StartRunner.error(out, 1002));
        assertTrue(StartRunner.passed(out, 1002));
        // entered by auto-matching, not by generating a bill
        assertEquals("交易明细编号：TD-1005操作失败。只有通过“按规则生单”或“手工生单”或“手工合并生单”操作成功的交易明细，才能取消生单。", StartRunner.error(out, 1005));
    }

    @Test
    void paymentWhoseBillIsAuditedIsRefusedAndOneStillOpenPasses() throws Exception {
        JSONObject out = StartRunner.run("validate", "validate.workbench.PassiveCancelEnterValidator", "bei_transdetail", DATA,
                "--ids", "1003,1004");
        // 1003's payment bill is not in draft status, so it is refused; 1004 in the same batch
        // passes.
        assertEquals("操作失败，交易明细“TD-1003”生成的付款单不是暂存状态，不能取消入账，请先对付款单进行处理。", StartRunner.error(out, 1003));
        assertTrue(StartRunner.passed(out, 1004));
    }
}
