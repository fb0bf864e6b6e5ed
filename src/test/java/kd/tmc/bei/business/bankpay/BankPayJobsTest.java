/*
 * Runs bank payment bill operations and one validator through StartRunner on the records of
 * bankpay-ops.json. Each test then checks the output: the ids in successPkIds, the error message
 * per record, and the records the run changed, grouped by entity and keyed by id. Each test reads
 * only the JSON returned by its own runs.
 */
package kd.tmc.bei.business.bankpay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

/** Bank payment bills: commit to the bank, sync the status, send back, the force-query check. */
class BankPayJobsTest {
    private static final String DATA = "bankpay-ops.json";

    /**
     * Returns the first changed record of entity, in key iteration order, whose field equals
     * value, or null when none does. It throws NullPointerException if the run changed no record
     * of that entity.
     */
    private static JSONObject find(JSONObject out, String entity, String field, String value) {
        JSONObject records = out.getJSONObject("changed").getJSONObject(entity);
        for (String id : records.keySet()) {
            if (value.equals(records.getJSONObject(id).getString(field))) {
                return records.getJSONObject(id);
            }
        }
        return null;
    }

    @Test
    void commitSendsAuditedBillsToTheBankAndRefusesOneNotAudited() throws Exception {
        JSONObject out = StartRunner.run("op", "opservice.bankpay.BankPayBillCommitBeService", "bei_bankpaybill", DATA,
                "--ids", "401,402,403");
        assertTrue(StartRunner.passed(out, 401) && StartRunner.passed(out, 402));
        assertEquals("OS", StartRunner.changed(out, "bei_bankpaybill", 401).getString("bankpaystate"));
        assertEquals("OS", StartRunner.changed(out, "bei_bankpaybill", 402).getString("bankpaystate"));
        // Amounts are compared with compareTo, so 200 and 200.00 both pass where equals would
        // reject the differing scale.
        assertEquals(0, find(out, "bank_payment", "detailseqid", "401").getBigDecimal("amount").compareTo(new BigDecimal("200")));
        assertEquals(0, find(out, "bank_payment", "detailseqid", "402").getBigDecimal("amount").compareTo(new BigDecimal("300")));
        assertEquals(0, find(out, "bank_account", "accno", "6222000011").getBigDecimal("balance").compareTo(new BigDecimal("100")));
        // Bill 403 fails with its bill number in the message and leaves no changed record, so a
        // refused bill is not written at all.
        assertEquals("单据PAY-503提交银企失败：单据状态已变化，请刷新后重试。", StartRunner.error(out, 403));
        assertNull(StartRunner.changed(out, "bei_bankpaybill", 403));
    }

    @Test
    void syncPassesTheBillsTheBankAnsweredAndFailsOneOfABatchItNeverReceived() throws Exception {
        JSONObject out = StartRunner.run("op", "opservice.bankpay.BankPaySyncStatusService", "bei_bankpaybill", DATA,
                "--ids", "411,412,413");
        assertTrue(StartRunner.passed(out, 411) && StartRunner.passed(out, 412) && !StartRunner.passed(out, 413));
        // Only the batch the bank never received fails, and its message names batch B9, while 411
        // and 412 pass in the same run.
        assertEquals("银行未收到该批次：B9", StartRunner.error(out, 413));
    }

    @Test
    void sendBackReturnsAFailedBillToItsSourceAndRefusesAPaidOne() throws Exception {
        JSONObject out = StartRunner.run("op", "opservice.bankpay.BankPayingBitBackService", "bei_bankpaybill", DATA,
                "--ids", "421", "--var", "bitbackopinion=wrong payee");
        JSONObject source = StartRunner.changed(out, "cas_paybill", 521);
        assertEquals("A", source.getString("billstatus"));
        assertEquals("wrong payee", source.getString("bitbackopinion"));
        assertEquals("E", StartRunner.changed(out, "bei_bankpaybill", 421).getString("billstatus"));

        // a paid bill among them refuses the operation, and the failed one's send-back written before is undone
        out = StartRunner.run("op", "opservice.bankpay.BankPayingBitBackService", "bei_bankpaybill", DATA, "--ids", "421,422");
        assertEquals("只有暂存或者交易失败的银行付款单才可以打回。", StartRunner.error(out, 421));
        assertEquals("只有暂存或者交易失败的银行付款单才可以打回。", StartRunner.error(out, 422));
        assertTrue(out.getJSONObject("changed").isEmpty());
    }

    @Test
    void forceQueryRefusesABillTheBankPaidOrThatADetailShowsPaid() throws Exception {
        JSONObject out = StartRunner.run("validate", "validate.bankpay.BankPayingForceQueryValidator", "bei_bankpaybill", DATA,
                "--ids", "431,432,433", "--op", "forcequery");
        assertEquals("打回或失败重付防重检查不通过：付款状态发生变化。", StartRunner.error(out, 431));
        assertTrue(StartRunner.passed(out, 432));
        // Only the duplicate-payment prefix is compared, so the rest of the message for 433 can
        // vary without failing the test.
        assertTrue(StartRunner.error(out, 433).startsWith("疑似重复付款"));
    }
}
