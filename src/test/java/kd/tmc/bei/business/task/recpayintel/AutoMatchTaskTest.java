/*
 * Runs the automatic receipt and payment matching tasks through StartRunner.runTask, each on its
 * own data file, and checks which transaction details and bills come back changed. A matched
 * detail is expected to show receredtype 1 and a recedbillentry row that points at its bill, and
 * the bill is expected to show matchflag 2. Details that stay unmatched, and their candidate
 * bills, must not appear among the changes at all. The cases cover one-to-one matches, one-to-many
 * sums, two payments against one agent-pay entry and a transfer-down rule that does not match by
 * entry.
 */
package kd.tmc.bei.business.task.recpayintel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

class AutoMatchTaskTest {

    private static final String DETAIL = "bei_transdetail_cas";

    @Test
    void receiptTaskMatchesOneToOneAndLeavesNoCounterpartAndTwinBills() throws Exception {
        JSONObject out = StartRunner.runTask("task.recpayintel.IntelRecAutoMatchTask", "automatch-rec.json");
        JSONObject detail = StartRunner.changed(out, DETAIL, 1001);
        assertEquals("1", detail.getString("receredtype"));
        assertEquals("automatch", detail.getString("receredway"));
        assertEquals("Amount and payer", detail.getString("rulename"));
        assertEquals(2001L, detail.getJSONArray("recedbillentry").getJSONObject(0).getLongValue("e_recedbillid"));
        JSONObject bill = StartRunner.changed(out, "cas_recbill", 2001);
        assertEquals("2", bill.getString("matchflag"));
        // signum 0 means nothing is left unmatched on the bill, whatever its scale.
        assertEquals(0, bill.getBigDecimal("unmatchamountrec").signum());
        // The bank-check row of the bill carries the detail's id 1001 after a BCF- prefix.
        assertEquals("BCF-1001", bill.getJSONArray("bankcheckentity").getJSONObject(0).getString("ebankcheckflag"));
        // the rule confirms by itself: the fully matched bill is received
        JSONObject log = out.getJSONObject("changed").getJSONObject("op_log").values().stream()
                .map(v -> (JSONObject) v).findFirst().get();
        // The first op_log record is taken. With a single confirmed bill it must be the rec
        // operation on bill 2001.
        assertEquals("rec", log.getString("operation"));
        assertEquals(2001L, log.getLongValue("billid"));
        // no bill for 1002; two equal bills for 1003 are left to the user
        assertNull(StartRunner.changed(out, DETAIL, 1002));
        assertNull(StartRunner.changed(out, DETAIL, 1003));
        // Both tied bills must stay out of the changes as well, not just the detail.
        assertNull(StartRunner.changed(out, "cas_recbill", 2003));
        assertNull(StartRunner.changed(out, "cas_recbill", 2004));
    }

    @Test
    void paymentTaskMatchesDetailWithItsPayBill() throws Exception {
        JSONObject out = StartRunner.runTask("task.recpayintel.IntelPayAutoMatchTask", "automatch-pay.json");
        JSONObject detail = StartRunner.changed(out, DETAIL, 1101);
        assertEquals("1", detail.getString("receredtype"));
        assertEquals("pay", detail.getJSONArray("recedbillentry").getJSONObject(0).getString("e_direction"));
        JSONObject bill = StartRunner.changed(out, "cas_paybill", 2101);
        assertEquals("2", bill.getString("matchflag"));
        assertEquals(0, bill.getBigDecimal("matchamountpay").compareTo(new java.math.BigDecimal("260")));
        // Detail 1102 has no bill to take, so it must not be changed.
        assertNull(StartRunner.changed(out, DETAIL, 1102));
    }

    @Test
    void oneToManyRuleTakesBillsThatAddUpOnly() throws Exception {
        JSONObject out = StartRunner.runTask("task.recpayintel.IntelRecAutoMatchTask", "automatch-onetomany.json");
        // the exact bill goes before 100 + 200, which the next receipt of 300 takes
        JSONObject exact = StartRunner.changed(out, DETAIL, 1201);
        assertEquals(1, exact.getJSONArray("recedbillentry").size());
        assertEquals(2205L, exact.getJSONArray("recedbillentry").getJSONObject(0).getLongValue("e_recedbillid"));
        JSONObject detail = StartRunner.changed(out, DETAIL, 1203);
        assertEquals(2, detail.getJSONArray("recedbillentry").size());
        // confirmamount 300 is 100 + 200 from bills 2201 and 2202, and both of those bills are
        // then flagged 2.
        assertEquals(0, detail.getBigDecimal("confirmamount").compareTo(new java.math.BigDecimal("300")));
        assertEquals("2", StartRunner.changed(out, "cas_recbill", 2201).getString("matchflag"));
        assertEquals("2", StartRunner.changed(out, "cas_recbill", 2202).getString("matchflag"));
        // 100 + 150 is not 300
        assertNull(StartRunner.changed(out, DETAIL, 1202));
        // The two bills that sum to 250 are left as they were.
        assertNull(StartRunner.changed(out, "cas_recbill", 2203));
        assertNull(StartRunner.changed(out, "cas_recbill", 2204));
    }

    @Test
    void manyToOneRuleMatchesTwoPaymentsWithOneAgentPayEntry() throws Exception {
        JSONObject out = StartRunner.runTask("task.recpayintel.IntelPayAutoMatchTask", "automatch-agentpay.json");
        // 40 + 60 against the entry of 100, matched by entry: both details point at the bill and its entry
        for (long id : new long[]{1301, 1302}) {
            JSONObject detail = StartRunner.changed(out, DETAIL, id);
            assertNotNull(detail, "detail " + id + " not matched");
            assertEquals("1", detail.getString("receredtype"));
            JSONObject row = detail.getJSONArray("recedbillentry").getJSONObject(0);
            assertEquals(2301L, row.getLongValue("e_recedbillid"));
            assertEquals(2311L, row.getLongValue("e_recedbillentryid"));
        }
        // Only the first entry's entrymatchflag is checked. A value of 2 is the same flag that
        // marks fully matched bills elsewhere, here reached by 40 + 60.
        JSONObject entry = StartRunner.changed(out, "cas_agentpaybill", 2301).getJSONArray("entry").getJSONObject(0);
        assertEquals("2", entry.getString("entrymatchflag"));
    }

    @Test
    void transferDownRuleNotByEntryMatchesTheBillByItsEntriesTotal() throws Exception {
        JSONObject out = StartRunner.runTask("task.recpayintel.IntelPayAutoMatchTask", "automatch-transdown.json");
        JSONObject detail = StartRunner.changed(out, DETAIL, 1401);
        assertNotNull(detail, "detail 1401 not matched");
        assertEquals("1", detail.getString("receredtype"));
        // The match is made against the bill as a whole: the row names bill 2401, and no entry id
        // is asked for.
        assertEquals(2401L, detail.getJSONArray("recedbillentry").getJSONObject(0).getLongValue("e_recedbillid"));
    }
}
