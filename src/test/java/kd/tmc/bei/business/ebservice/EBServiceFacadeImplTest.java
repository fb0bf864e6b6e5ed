/*
 * Calls the bank payment facade through StartRunner's call mode on bank-pay.json and checks both
 * sides of each exchange. The bill fields written appear under the output's changed section, and
 * each bill's outcome appears as an entry of the result array. Arguments are given as text: JSON
 * literals such as true, quoted strings and arrays, or an @entity:ids reference to fixture
 * records. Two helpers find a result entry by a numeric key, or a record of the simulated bank by
 * a field value, and return null when nothing matches so that tests can assert that something is
 * absent.
 */
package kd.tmc.bei.business.ebservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

class EBServiceFacadeImplTest {
    private static final String FACADE = "ebservice.api.EBServiceFacadeImpl";

    /**
     * Every facade call here uses the same mode and fixture; the extra args follow the method name
     * in order.
     */
    private static JSONObject call(String method, String... args) throws Exception {
        return StartRunner.run("call", FACADE, method, "bank-pay.json", args);
    }

    /**
     * Scans the result array in order and returns the first entry whose key equals id.
     * getLongValue gives 0 when the key is absent, so an id of 0 would also match an entry that
     * lacks the key.
     */
    private static JSONObject result(JSONObject out, String key, long id) {
        JSONArray results = out.getJSONArray("result");
        for (int i = 0; i < results.size(); i++) {
            if (results.getJSONObject(i).getLongValue(key) == id) {
                return results.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Looks through one entity's records in the changed section, keyed by record id, and returns
     * the first whose field equals value. Calling value.equals keeps a record that lacks the field
     * from throwing. If two records share the value, which one is returned depends on the key
     * iteration order.
     */
    private static JSONObject bankRecord(JSONObject out, String entity, String field, String value) {
        JSONObject records = out.getJSONObject("changed").getJSONObject(entity);
        for (String id : records.keySet()) {
            if (value.equals(records.getJSONObject(id).getString(field))) {
                return records.getJSONObject(id);
            }
        }
        return null;
    }

    @Test
    void payGivesTheBillsToTheBankWhichDebitsThePayerAndRefusesAnAccountItDoesNotHold() throws Exception {
        // Bills 201 and 202 both reach the bank and get state OS, but the bank records only 201 as
        // a success. Bill 203 names an account the bank does not hold, so it stays OP, its message
        // names that account, its result rolls back, and no bank payment is recorded for it.
        JSONObject out = call("pay", "@bei_bankpaybill:201,202,203", "true");
        assertEquals("OS", StartRunner.changed(out, "bei_bankpaybill", 201).getString("bankpaystate"));
        assertEquals("OS", StartRunner.changed(out, "bei_bankpaybill", 202).getString("bankpaystate"));
        assertEquals("SUCCESS", result(out, "bankBillId", 201).getString("statusCode"));
        assertEquals("EB_SUCCESS", bankRecord(out, "bank_payment", "detailseqid", "201").getString("status"));
        assertEquals("EB_FAIL", bankRecord(out, "bank_payment", "detailseqid", "202").getString("status"));
        // This is the payer's balance after bill 201's debit; compareTo keeps the check free of
        // scale.
        assertEquals(0, bankRecord(out, "bank_account", "accno", "6222000011").getBigDecimal("balance").compareTo(new java.math.BigDecimal("400")));
        JSONObject refused = StartRunner.changed(out, "bei_bankpaybill", 203);
        assertEquals("OP", refused.getString("bankpaystate"));
        assertTrue(refused.getString("bankreturnmsg").contains("6222000077"));
        assertEquals("ROLLBACK", result(out, "bankBillId", 203).getString("statusCode"));
        assertNull(bankRecord(out, "bank_payment", "detailseqid", "203"));
    }

    @Test
    void payOfABatchWithABillNoLongerOpenRollsBackTheOtherBill() throws Exception {
        // Bill 221 is no longer open, so the whole batch is refused. Bill 201 gets the
        // refresh-and-retry message, 221 reports ERROR, and nothing at all is written.
        JSONObject out = call("pay", "@bei_bankpaybill:201,221", "true");
        assertEquals("单据状态已变化，请刷新后重试。", result(out, "bankBillId", 201).getString("errMsg"));
        assertEquals("ERROR", result(out, "bankBillId", 221).getString("statusCode"));
        assertTrue(out.getJSONObject("changed").isEmpty());
    }

    @Test
    void queryPayWritesTheBankStatesAndReportsABatchTheBankNeverReceived() throws Exception {
        // Query outcome per bill: 211 is settled with a bank reference starting BK, and 212 failed
        // with the bank's balance message. Bill 213 never reached the bank, so it is marked NC and
        // its result is ERROR.
        JSONObject out = call("queryPay", "@bei_bankpaybill:211,212,213", "true");
        JSONObject paid = StartRunner.changed(out, "bei_bankpaybill", 211);
        assertEquals("TS", paid.getString("bankpaystate"));
        assertTrue(paid.getString("statementrefno").startsWith("BK"));
        JSONObject failed = StartRunner.changed(out, "bei_bankpaybill", 212);
        assertEquals("TF", failed.getString("bankpaystate"));
        assertTrue(failed.getString("bankreturnmsg").contains("账户余额不足"));
        assertEquals("NC", StartRunner.changed(out, "bei_bankpaybill", 213).getString("bankpaystate"));
        assertEquals("ERROR", result(out, "bankBillId", 213).getString("statusCode"));
        // Two app_call records are expected for the three bills queried.
        assertEquals(2, out.getJSONObject("changed").getJSONObject("app_call").size());
    }

    @Test
    void updateStatusSettlesAPaymentInProcessRefusesToChangeASettledOneAndWritesADirectOne() throws Exception {
        // Arguments are the bills, a JSON array of the ids to write directly (223), and a map from
        // bill id to a map from bill id to the requested state. Bill 221 is in process, so it
        // settles to TS and debits the payer to 600. Bill 212 has already settled as TF and keeps
        // that state. Bill 223 is written as TF without any bank payment.
        JSONObject out = call("updateStatus", "@bei_bankpaybill:221,212,223", "[223]",
                "{\"221\":{\"221\":\"TS\"},\"212\":{\"212\":\"TS\"},\"223\":{\"223\":\"TF\"}}");
        JSONObject settled = StartRunner.changed(out, "bei_bankpaybill", 221);
        assertEquals("TS", settled.getString("bankpaystate"));
        assertTrue(settled.getBoolean("isupdatestate"));
        assertEquals(0, bankRecord(out, "bank_account", "accno", "6222000011").getBigDecimal("balance").compareTo(new java.math.BigDecimal("600")));
        JSONObject refused = StartRunner.changed(out, "bei_bankpaybill", 212);
        assertEquals("TF", refused.getString("bankpaystate"));
        assertTrue(!refused.getBoolean("isupdatestate"));
        JSONArray statEntries = StartRunner.changed(out, "bei_updatepaystat", 231).getJSONArray("entrys");
        // The status record's entries give one outcome per row: success first, then failed.
        assertEquals("success", statEntries.getJSONObject(0).getString("opstatus"));
        assertEquals("failed", statEntries.getJSONObject(1).getString("opstatus"));
        assertEquals("TF", StartRunner.changed(out, "bei_bankpaybill", 223).getString("bankpaystate"));
        assertNull(bankRecord(out, "bank_payment", "detailseqid", "223"));
    }

    @Test
    void syncSendsEachBankBillStateToItsPayBillAndReportsAPayBillWithoutOne() throws Exception {
        // Syncs for cas_paybill. Bill 311's bank bill is OS, and 321's is BP with no pay date in
        // its detail list. Bill 399 has no bank bill, so its result is ERROR; two app_call records
        // are expected.
        JSONObject out = call("sync", "\"cas_paybill\"", "[311,321,399]");
        assertEquals("OS", result(out, "payBillId", 311).getString("bankPayStatus"));
        assertEquals("BP", result(out, "payBillId", 321).getString("bankPayStatus"));
        assertNull(result(out, "payBillId", 321).getJSONArray("detailList").getJSONObject(0).get("payDate"));
        assertEquals("ERROR", result(out, "payBillId", 399).getString("statusCode"));
        assertEquals(2, out.getJSONObject("changed").getJSONObject("app_call").size());
    }
}
