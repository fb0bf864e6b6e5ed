/*
 * Checks how a claim writes back onto bank transaction details. Each case runs an operation or a
 * service method through StartRunner on claim-writeback.json and reads the records that the run
 * reports as changed. The cases cover the audit of a claim bill, single and batch write-back, a
 * rule rename keyed by detail id, and the claim-status update of a claim's bills.
 */
package kd.tmc.bei.business.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

class ClaimWriteBackTest {

    @Test
    void auditedClaimWritesItsRuleNameBackToTheDetail() throws Exception {
        JSONObject out = StartRunner.run("op", "kd.tmc.cas.opplugin.ClaimBillAuditService", "cas_claimbill", "claim-writeback.json");
        JSONObject detail = StartRunner.changed(out, "bei_transdetail", 1001);
        assertEquals("Acme deposits", detail.getString("rulename"));
    }

    @Test
    void claimedReceiptBillIsWrittenBackAsTheDetailsEntry() throws Exception {
        // The trailing arguments are passed as JSON text: first the list of detail ids, then the
        // receipt bill in the @entity:id form.
        JSONObject out = StartRunner.run("call", "opservice.detail.WriteBackFromClaimService", "writeBack", "claim-writeback.json",
                "[1001]", "@cas_recbill:901");
        assertEquals(Boolean.TRUE, out.get("result"));
        JSONObject detail = StartRunner.changed(out, "bei_transdetail", 1001);
        assertEquals("1", detail.getString("receredtype"));
        assertEquals("claim", detail.getString("receredway"));
        assertEquals("RB-1", detail.getString("recedbillnumber"));
        JSONObject entry = detail.getJSONArray("recedbillentry").getJSONObject(0);
        assertEquals(901L, entry.getLongValue("e_recedbillid"));
        assertEquals("rec", entry.getString("e_direction"));
        // compareTo is used rather than equals, so a stored 1500.00 still matches 1500 whatever
        // its scale.
        assertEquals(0, entry.getBigDecimal("e_amount").compareTo(new java.math.BigDecimal("1500")));
    }

    @Test
    void batchWriteBackAndRuleRenameTakeTheDetailIdsAsKeys() throws Exception {
        // The batch call takes a map from detail id, written as a string key, to the bill's type,
        // number and id.
        JSONObject out = StartRunner.run("call", "opservice.detail.WriteBackFromClaimService", "writeBackBatch", "claim-writeback.json",
                "{\"1001\":{\"recedbilltype\":\"cas_recbill\",\"recedbillnumber\":\"RB-1\",\"billId\":901}}");
        JSONObject detail = StartRunner.changed(out, "bei_transdetail", 1001);
        assertEquals("claim", detail.getString("receredway"));
        assertEquals(901L, detail.getJSONArray("recedbillentry").getJSONObject(0).getLongValue("e_recedbillid"));
        // cancelWriteBackBillno is given a map from detail id to a new rule name, and the test
        // expects that name to end up in rulename.
        out = StartRunner.run("call", "opservice.detail.WriteBackFromClaimService", "cancelWriteBackBillno", "claim-writeback.json",
                "{\"1001\":\"Renamed rule\"}");
        assertEquals("Renamed rule", StartRunner.changed(out, "bei_transdetail", 1001).getString("rulename"));
    }

    @Test
    void claimStatusIsSetOnEveryBillOfTheClaimNotYetInIt() throws Exception {
        // The arguments are the claim number, null and the status. Status "2" is expected on bills
        // 802 and 804.
        JSONObject out = StartRunner.run("call", "helper.RecClaimHelper", "updateClaimStatus", "claim-writeback.json",
                "\"CN-2\"", "null", "\"2\"");
        JSONObject bills = out.getJSONObject("changed").getJSONObject("cas_claimbill");
        assertNotNull(bills, "no claim bill saved");
        assertEquals("2", bills.getJSONObject("802").getString("claimstatus"));
        assertEquals("2", bills.getJSONObject("804").getString("claimstatus"));
        // Exactly two bills may be saved. Going by the case's name, a bill of the claim that
        // already holds the status is left out.
        assertEquals(2, bills.size());
    }
}
