/*
 * Tests electronic receipt matching with transaction details in both directions. doMatchDetail,
 * called for bank account 11 with an empty option map, links receipt 801 to detail 701. It writes
 * a match row on each side and copies the detail's check flag onto the receipt. The cancel-match
 * operation removes such links for the selected receipts and leaves unmatched ones as they were. A
 * third test uses an account with no unmatched receipts and reads the error from the result.
 */
package kd.tmc.bei.business.elec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

class ReceiptMatchTest {

    @Test
    void receiptAgreeingWithADetailIsLinkedToItAndTheUnmatchedCountGoesDown() throws Exception {
        JSONObject out = StartRunner.run("call", "opservice.elec.ElecMatchDetailService", "doMatchDetail", "receipt-match.json",
                "@bd_accountbanks:11", "{}");
        JSONObject receipt = StartRunner.changed(out, "bei_elecreceipt", 801);
        assertTrue(receipt.getBooleanValue("ismatch"));
        // On the receipt side, the first match row points at the detail by id.
        assertEquals(701L, receipt.getJSONArray("matchdetailentry").getJSONObject(0).getLongValue("e_transdetailid"));
        assertEquals("BCF-701", receipt.getString("bankcheckflag"));
        JSONObject detail = StartRunner.changed(out, "bei_transdetail", 701);
        assertTrue(detail.getBooleanValue("ismatchereceipt"));
        // The detail side mirrors it with a row that points back at the receipt.
        assertEquals(801L, detail.getJSONArray("matchreceiptentry").getJSONObject(0).getLongValue("e_receiptid"));
        // of the account's two unmatched receipts, the one without a detail of its number stays unmatched
        assertEquals(1, out.getJSONObject("changed").getJSONObject("bei_elecreceipt").size());
        // Detail 702 is not written at all.
        assertNull(StartRunner.changed(out, "bei_transdetail", 702));
    }

    @Test
    void cancelRemovesTheLinkOnBothSidesAndLeavesAReceiptNotMatchedAsItIs() throws Exception {
        // Receipt 803 is matched and 802 is not; the operation runs over both ids.
        JSONObject out = StartRunner.run("op", "opservice.elec.ElectReceiptCancelMatchService", "bei_elecreceipt", "receipt-match.json",
                "--op", "cancelmatch", "--ids", "803,802");
        JSONObject receipt = StartRunner.changed(out, "bei_elecreceipt", 803);
        assertFalse(receipt.getBooleanValue("ismatch"));
        assertTrue(receipt.getJSONArray("matchdetailentry").isEmpty());
        JSONObject detail = StartRunner.changed(out, "bei_transdetail", 703);
        assertFalse(detail.getBooleanValue("ismatchereceipt"));
        assertTrue(detail.getJSONArray("matchreceiptentry").isEmpty());
        // After cancelling, receiptno may come back either null or empty, and both pass.
        assertTrue(detail.getString("receiptno") == null || detail.getString("receiptno").isEmpty());
        JSONObject unmatched = StartRunner.changed(out, "bei_elecreceipt", 802);
        // Receipt 802 may be absent from changed or written unchanged; either passes as long as it
        // is not flagged as matched.
        assertTrue(unmatched == null || !unmatched.getBooleanValue("ismatch"));
        // Only one detail changes: the one that was linked to 803.
        assertEquals(1, out.getJSONObject("changed").getJSONObject("bei_transdetail").size());
    }

    @Test
    void anAccountWithoutUnmatchedReceiptsHasItSaidOnTheResultHanded() throws Exception {
        JSONObject out = StartRunner.run("call", "opservice.elec.ElecMatchDetailService", "doMatchDetail", "scheduled-downloads.json",
                "@bd_accountbanks:12", "{}");
        // The error is read from the second element of the result array; its message is the
        // no-unmatched-receipts text.
        JSONObject error = out.getJSONArray("result").getJSONObject(1).getJSONArray("errors").getJSONObject(0);
        assertEquals("没有未匹配的电子回单。", error.getString("message"));
    }
}
