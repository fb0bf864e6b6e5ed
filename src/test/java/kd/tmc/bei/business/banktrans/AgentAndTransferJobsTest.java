/*
 * Drives agent payment bills, transfer-up and transfer-down bills and pay-state change bills
 * through StartRunner on agent-trans-ops.json, in three ways. An op run calls an operation service
 * on given ids, a call run invokes a method of EBServiceFacadeImpl with its arguments, and a
 * validate run executes a validator alone. Each test reads the changed records, errors and success
 * ids of the run it just made. find and balance search only that output, so an account appears
 * only when the run changed it.
 */
package kd.tmc.bei.business.banktrans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

/** Agent payments and bank transfers: commit, send back, pay and status update, update-state audit, force-query checks. */
class AgentAndTransferJobsTest {
    private static final String DATA = "agent-trans-ops.json";
    /**
     * Class name for the call runs; the method name and its arguments follow the data file in each
     * StartRunner.run.
     */
    private static final String FACADE = "ebservice.api.EBServiceFacadeImpl";

    /**
     * First changed record of entity, in key iteration order, whose field equals value, or null;
     * it throws NullPointerException when the run changed no record of that entity.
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

    /**
     * Balance of the changed bank_account with this account number; it throws NullPointerException
     * when the run did not change that account.
     */
    private static BigDecimal balance(JSONObject out, String accNo) {
        return find(out, "bank_account", "accno", accNo).getBigDecimal("balance");
    }

    @Test
    void agentPayCommitSendsTheEntriesAsOneBatchAndRefusesABillNotAudited() throws Exception {
        JSONObject out = StartRunner.run("op", "opservice.bankagent.BankAgentCommitBeService", "bei_bankagentpay", DATA,
                "--ids", "601,602");
        assertTrue(StartRunner.passed(out, 601));
        // Each of bill 601's three entries becomes its own bank payment, and all of them carry
        // batchseqid 601, the bill id, so the entries went out as one batch.
        for (String entry : new String[]{"6011", "6012", "6013"}) {
            JSONObject payment = find(out, "bank_payment", "detailseqid", entry);
            assertEquals("601", payment.getString("batchseqid"));
            assertEquals("EB_SUCCESS", payment.getString("status"));
        }
        assertEquals(0, balance(out, "6222000011").compareTo(new BigDecimal("200")));
        JSONObject bill = StartRunner.changed(out, "bei_bankagentpay", 601);
        assertEquals("OS", bill.getString("paystate"));
        // Index 2 is the third entry, so this check relies on the entrys array keeping its order.
        assertEquals("OS", bill.getJSONArray("entrys").getJSONObject(2).getString("status"));
        assertEquals("单据CAP-702提交银企失败：单据状态已变化，请刷新后重试。", StartRunner.error(out, 602));
    }

    @Test
    void sendBackReturnsFailedAgentAndTransferBillsToTheirSourceAndRefusesPaidOnes() throws Exception {
        JSONObject out = StartRunner.run("op", "opservice.bankagent.BankAgentBitBackService", "bei_bankagentpay", DATA, "--ids", "611");
        JSONObject source = StartRunner.changed(out, "cas_agentpaybill", 711);
        assertEquals("A", source.getString("billstatus"));
        // The ids of the sent-back source entries are stored as text; here the single entry 7111
        // is written as [7111].
        assertEquals("[7111]", source.getString("bitbackentryids"));
        assertEquals("E", StartRunner.changed(out, "bei_bankagentpay", 611).getString("billstatus"));
        out = StartRunner.run("op", "opservice.bankagent.BankAgentBitBackService", "bei_bankagentpay", DATA, "--ids", "612");
        assertEquals("只有“暂存”、“交易失败”或“部分成功”的银行代发单才能打回。", StartRunner.error(out, 612));

        out = StartRunner.run("op", "opservice.banktrans.BankTransBitBackService", "bei_banktransdownbill", DATA, "--ids", "621");
        assertEquals("A", StartRunner.changed(out, "fca_transdownbill", 721).getString("billstatus"));
        assertEquals("E", StartRunner.changed(out, "bei_banktransdownbill", 621).getString("billstatus"));
        out = StartRunner.run("op", "opservice.banktrans.BankTransBitBackService", "bei_banktransdownbill", DATA, "--ids", "622");
        assertEquals("只有“暂存”、“交易失败”或“部分失败”的单据才能打回。", StartRunner.error(out, 622));
        assertTrue(out.getJSONObject("changed").isEmpty());
    }

    @Test
    void transferUpAndDownArePaidThroughTheFacade() throws Exception {
        // Calls pay on transfer-up bill 631 with the flag true, and the first element of the
        // result array must report SUCCESS.
        JSONObject out = StartRunner.run("call", FACADE, "pay", DATA, "@bei_banktransupbill:631", "true");
        assertEquals("SUCCESS", out.getJSONArray("result").getJSONObject(0).getString("statusCode"));
        // For a transfer up, 6222000022 is the paying account of the payment. For the transfer
        // down below it is the income account, and the balance checked there is that of
        // 6222000011.
        assertEquals("6222000022", find(out, "bank_payment", "detailseqid", "6311").getString("accno"));
        assertEquals(0, balance(out, "6222000022").compareTo(new BigDecimal("450")));
        assertEquals("OS", StartRunner.changed(out, "bei_banktransupbill", 631).getJSONArray("entrys").getJSONObject(0).getString("status"));

        out = StartRunner.run("call", FACADE, "pay", DATA, "@bei_banktransdownbill:641", "true");
        assertEquals("6222000022", find(out, "bank_payment", "detailseqid", "6411").getString("incomeaccno"));
        assertEquals(0, balance(out, "6222000011").compareTo(new BigDecimal("720")));
        assertEquals("OS", StartRunner.changed(out, "bei_banktransdownbill", 641).getString("paystate"));
    }

    @Test
    void statusUpdatesOfTransfersAndAgentPaymentsReachTheBankAndTheSource() throws Exception {
        // The third argument maps bill id to entry id to new state, here entry 6321 of bill 632 to
        // TS. The bank payment of that entry becomes EB_SUCCESS, the source entity fca_transupbill
        // gets a syncBankBillStatus call, and the bank log entry records a paid amount of 50.
        JSONObject out = StartRunner.run("call", FACADE, "updateStatus", DATA, "@bei_banktransupbill:632", "[]", "{\"632\":{\"6321\":\"TS\"}}");
        assertEquals("TS", StartRunner.changed(out, "bei_banktransupbill", 632).getString("paystate"));
        assertEquals("EB_SUCCESS", find(out, "bank_payment", "detailseqid", "6321").getString("status"));
        assertEquals("fca_transupbill", find(out, "app_call", "method", "syncBankBillStatus").getString("entity"));
        assertEquals(0, find(out, "bei_banklogentry", "billid", "632").getBigDecimal("payamt").compareTo(new BigDecimal("50")));

        out = StartRunner.run("call", FACADE, "updateStatus", DATA, "@bei_banktransdownbill:642", "[]", "{\"642\":{\"6421\":\"TS\"}}");
        assertEquals("TS", StartRunner.changed(out, "bei_banktransdownbill", 642).getString("paystate"));
        assertEquals("fca_transdownbill", find(out, "app_call", "method", "syncBankBillStatus").getString("entity"));
        assertEquals(0, find(out, "bei_banklogentry", "billid", "642").getBigDecimal("payamt").compareTo(new BigDecimal("40")));

        // For agent bill 617, entry state TF maps to payment status EB_FAIL and the sync call goes
        // to cas_agentpaybill.
        out = StartRunner.run("call", FACADE, "updateStatus", DATA, "@bei_bankagentpay:617", "[]", "{\"617\":{\"6171\":\"TF\"}}");
        JSONArray entries = StartRunner.changed(out, "bei_bankagentpay", 617).getJSONArray("entrys");
        assertEquals("TF", entries.getJSONObject(0).getString("status"));
        assertEquals("EB_FAIL", find(out, "bank_payment", "detailseqid", "6171").getString("status"));
        assertEquals("cas_agentpaybill", find(out, "app_call", "method", "syncBankBillStatus").getString("entity"));
    }

    @Test
    void queryPayWritesTheNewStateToTheBankLogAndLogsATransferUpEntryByItsAmount() throws Exception {
        JSONObject out = StartRunner.run("call", FACADE, "queryPay", DATA, "@bei_bankagentpay:615", "true");
        assertEquals("TS", StartRunner.changed(out, "bei_bankagentpay", 615).getString("paystate"));
        // The new state is also written to bank log entry 661.
        assertEquals("TS", StartRunner.changed(out, "bei_banklogentry", 661).getString("bankpaystate"));

        out = StartRunner.run("call", FACADE, "queryPay", DATA, "@bei_banktransupbill:633", "true");
        // For transfer-up bill 633 the log entry holds a paid amount of 20 while the bill's
        // actamount becomes 30; the two values are asserted separately.
        assertEquals(0, find(out, "bei_banklogentry", "billid", "633").getBigDecimal("payamt").compareTo(new BigDecimal("20")));
        assertEquals(0, StartRunner.changed(out, "bei_banktransupbill", 633).getBigDecimal("actamount").compareTo(new BigDecimal("30")));
    }

    @Test
    void updateStateAuditWritesTheNewStateAndRefusesAChangeWithoutReasonOrTooSoon() throws Exception {
        // --validators adds UpdateStateBeforeSubmitValidator to the audit; 651 passes and is
        // audited, while 652 is refused.
        JSONObject out = StartRunner.run("op", "opservice.banktrans.UpdateStateAuditService", "bei_updatepaystat", DATA,
                "--ids", "651,652", "--op", "audit", "--validators", "validate.banktrans.UpdateStateBeforeSubmitValidator");
        assertEquals("C", StartRunner.changed(out, "bei_updatepaystat", 651).getString("billstatus"));
        JSONObject bankBill = StartRunner.changed(out, "bei_banktransdownbill", 643);
        assertEquals("TS", bankBill.getString("paystate"));
        assertEquals(0, bankBill.getIntValue("isupdatingstatus"));
        // The app_call records are keyed by ids the test does not know, so it searches all values
        // for a fca_transdownbill call whose params JSON carries bankPayStatus TS.
        assertTrue(out.getJSONObject("changed").getJSONObject("app_call").values().stream().map(c -> (JSONObject) c)
                .anyMatch(c -> "fca_transdownbill".equals(c.getString("entity")) && c.getString("params").contains("\"bankPayStatus\":\"TS\"")));

        JSONArray errors = out.getJSONObject("result").getJSONArray("errors");
        // Errors are read by position: the missing-reason error must come first and the four-hour
        // waiting error second, both naming DN-644.
        assertEquals("DN-644：请填写“原因”字段。", errors.getJSONObject(0).getString("message"));
        assertEquals("付款状态变更为失败的时间间隔为4小时，本单据DN-644等待时间未到，请稍候。", errors.getJSONObject(1).getString("message"));
        // A refused pay-state change bill leaves both itself and its bank bill 644 unchanged.
        assertNull(StartRunner.changed(out, "bei_updatepaystat", 652));
        assertNull(StartRunner.changed(out, "bei_banktransdownbill", 644));
    }

    @Test
    void forceQueryRefusesAgentAndTransferBillsTheBankPaid() throws Exception {
        // The force-query validators refuse the bills whose payment state changed (615, 645) and
        // pass the others (616, 646).
        JSONObject out = StartRunner.run("validate", "validate.bankagent.BankAgentForceQueryValidator", "bei_bankagentpay", DATA,
                "--ids", "615,616", "--op", "forcequery");
        assertEquals("打回或失败重付防重检查不通过：付款状态发生变化。", StartRunner.error(out, 615));
        assertTrue(StartRunner.passed(out, 616));
        out = StartRunner.run("validate", "validate.banktrans.BankTransForceQueryValidator", "bei_banktransdownbill", DATA,
                "--ids", "645,646", "--op", "forcequery");
        assertEquals("打回或失败重付防重检查不通过：付款状态发生变化。", StartRunner.error(out, 645));
        assertTrue(StartRunner.passed(out, 646));
    }
}
