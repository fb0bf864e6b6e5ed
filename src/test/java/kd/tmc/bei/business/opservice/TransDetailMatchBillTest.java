/*
 * Runs the match-bill operation of the transaction-detail service over match-bill.json and checks
 * which details get tied to receipt or payment bills. The first test takes the default path. A
 * detail is matched only when both its check flag and its amount agree with a bill. The matched
 * bill is then marked and its unmatched amount drops, and a detail with no check flag of its own
 * is left alone. The second test marks the run as coming from a download, passes the bank's flags
 * by detail number and limits the ids, so only those details are matched.
 */
package kd.tmc.bei.business.opservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

class TransDetailMatchBillTest {

    @Test
    void detailsMatchBillsOfTheirCheckFlagAndAmountAndTheOtherStays() throws Exception {
        JSONObject out = StartRunner.run("op", "opservice.detail.TransDetailMatchBillService", "bei_transdetail", "match-bill.json",
                "--op", "matchbill");
        // Detail 1001 matches receipt bill REC-2001, and the result shows in its matched type, its
        // way and the first row of its received-bill table.
        JSONObject rec = StartRunner.changed(out, "bei_transdetail_cas", 1001);
        assertEquals("1", rec.getString("receredtype"));
        assertEquals("beipay", rec.getString("receredway"));
        // no rule names the match: the name the detail had stays
        assertEquals("Acme receipts", rec.getString("rulename"));
        assertEquals("REC-2001", rec.getJSONArray("recedbillentry").getJSONObject(0).getString("e_recedbillnumber"));
        // The receipt bill on the other side of the match gets match flag "2".
        assertEquals("2", StartRunner.changed(out, "cas_recbill", 2001).getString("matchflag"));

        JSONObject pay = StartRunner.changed(out, "bei_transdetail_cas", 1002);
        assertEquals(3001L, pay.getJSONArray("recedbillentry").getJSONObject(0).getLongValue("e_recedbillid"));
        // A signum of 0 means the payment bill's unmatched amount drops to exactly zero, so detail
        // 1002 used all of it.
        assertEquals(0, StartRunner.changed(out, "cas_paybill", 3001).getBigDecimal("unmatchamountpay").signum());

        // same check flag as REC-2002, another amount
        assertNull(StartRunner.changed(out, "bei_transdetail_cas", 1003));
        assertNull(StartRunner.changed(out, "cas_recbill", 2002));
        // Exactly two confirmation-log records are written, the same count as the details matched
        // above.
        assertEquals(2, out.getJSONObject("changed").getJSONObject("cas_flowconfirmlog").size());
        // no check flag of its own: not matched off the download
        assertNull(StartRunner.changed(out, "bei_transdetail_cas", 1008));
    }

    @Test
    void downloadedDetailTakesTheBanksCheckFlagAndOneWithoutGetsANewFlag() throws Exception {
        JSONObject out = StartRunner.run("op", "opservice.detail.TransDetailMatchBillService", "bei_transdetail", "match-bill.json",
                "--op", "matchbill", "--ids", "1003,1008,1009", "--var", "fromDownload=true",
                "--var", "detailBankCheckFlagMap={\"D-8\":\"BCF-1\"}");
        JSONObject matched = StartRunner.changed(out, "bei_transdetail_cas", 1008);
        assertEquals("BCF-1", matched.getString("bankcheckflag"));
        // The detail that took the bank's flag gets iskdretflag "1".
        assertEquals("1", matched.getString("iskdretflag"));
        assertEquals("REC-2001", matched.getJSONArray("recedbillentry").getJSONObject(0).getString("e_recedbillnumber"));
        JSONObject flagged = StartRunner.changed(out, "bei_transdetail_cas", 1009);
        // Detail 1009 has no entry in the flag map, so it stays unmatched (type "0") but still
        // gets a new, non-empty check flag.
        assertEquals("0", flagged.getString("receredtype"));
        assertFalse(flagged.getString("bankcheckflag").isEmpty());
        // only the downloaded flags are matched on this path
        assertNull(StartRunner.changed(out, "bei_transdetail_cas", 1003));
    }
}
