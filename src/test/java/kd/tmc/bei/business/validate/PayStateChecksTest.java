/*
 * Runs three validators over pay-state.json, each on its own bill entity. For each validator it
 * checks one refused bill by its exact message and one passing bill.
 */
package kd.tmc.bei.business.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

/** The checks before a bill's pay state is changed by hand or synchronised with the bank. */
class PayStateChecksTest {
    /**
     * One data file holds the bills of all three entities.
     */
    private static final String DATA = "pay-state.json";

    @Test
    void updateStateTakesOnlyFailedOrUnconfirmedPayments() throws Exception {
        JSONObject out = StartRunner.run("validate", "validate.updatestate.UpdateStateValidator", "bei_bankpaybill", DATA);
        // Bill 5001's message is compared whole, while 5002 passes.
        assertEquals("只有付款状态为交易失败、交易未确认的单据才能修改单据状态。", StartRunner.error(out, 5001));
        assertTrue(StartRunner.passed(out, 5002));
    }

    @Test
    void agentPaySyncRefusesASucceededBill() throws Exception {
        JSONObject out = StartRunner.run("validate", "validate.bankagent.BankAgentSyncStatusValidator", "bei_bankagentpay", DATA);
        // Bill 5101 is refused because its payment already succeeded.
        assertEquals("交易成功，不允许再次同步状态。", StartRunner.error(out, 5101));
        assertTrue(StartRunner.passed(out, 5102));
    }

    @Test
    void bankTransferSyncRefusesABillWithAPendingStateChange() throws Exception {
        JSONObject out = StartRunner.run("validate", "validate.banktrans.BankTransSyncStatusValidator", "bei_banktransupbill", DATA);
        // Bill 5201 is refused because it has a pending state change.
        assertEquals("选择记录包含未审核完成的付款状态变更单。", StartRunner.error(out, 5201));
        assertTrue(StartRunner.passed(out, 5202));
    }
}
