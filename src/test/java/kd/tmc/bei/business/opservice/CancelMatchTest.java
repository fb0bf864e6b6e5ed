/*
 * Tests cancelling receipt matches on bei_intelrec as an operation with
 * RecPayCancelMatchOpValidator on cancel-match.json. A matched detail returns to receredtype 0
 * with its bill entries emptied. Its receipt bill is marked unmatched with its unmatched amount
 * restored, and a cancelmatch flow-confirm log is written. A detail that was never entered is
 * refused by the validator and left unwritten. Cancelling one side of a single match also resets
 * its counterpart, and the same-name transfer helper undoes both details of a pair and deletes the
 * other side's payment bill.
 */
package kd.tmc.bei.business.opservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

class CancelMatchTest {

    /**
     * Runs the cancelmatch operation through the validator for the comma-separated ids.
     */
    private static JSONObject cancel(String ids) throws Exception {
        return StartRunner.run("op", "opservice.recpaydetail.RecPayCancelMatchOpService", "bei_intelrec", "cancel-match.json",
                "--op", "cancelmatch", "--validators", "validate.recpaydetail.RecPayCancelMatchOpValidator", "--ids", ids);
    }

    @Test
    void matchedDetailAndBillReturnToUnmatchedAndAnUnmatchedDetailIsRefused() throws Exception {
        JSONObject out = cancel("1001,1004");
        JSONObject detail = StartRunner.changed(out, "bei_transdetail_cas", 1001);
        assertEquals("0", detail.getString("receredtype"));
        assertTrue(detail.getJSONArray("recedbillentry").isEmpty());
        JSONObject bill = StartRunner.changed(out, "cas_recbill", 2001);
        assertEquals("0", bill.getString("matchflag"));
        // The unmatched amount is restored to 300; compareTo ignores scale.
        assertEquals(0, bill.getBigDecimal("unmatchamountrec").compareTo(new java.math.BigDecimal("300")));
        // Reads optype from the first log record. orElse(null) makes an empty log fail the
        // assertion instead of throwing.
        assertEquals("cancelmatch", out.getJSONObject("changed").getJSONObject("cas_flowconfirmlog").values().stream()
                .map(o -> ((JSONObject) o).getString("optype")).findFirst().orElse(null));

        // The validator's message for 1004 names its bill number; the id does not pass, and
        // nothing is written for it.
        assertEquals("交易明细编号：TD-1004未入账，不能取消匹配。", StartRunner.error(out, 1004));
        assertFalse(StartRunner.passed(out, 1004));
        assertNull(StartRunner.changed(out, "bei_transdetail_cas", 1004));
    }

    @Test
    void aSingleMatchTakesItsCounterpartDetailAlong() throws Exception {
        JSONObject out = cancel("1005");
        assertEquals("0", StartRunner.changed(out, "bei_transdetail_cas", 1005).getString("receredtype"));
        // Detail 1006 was not selected, but it is reset together with 1005.
        assertEquals("0", StartRunner.changed(out, "bei_transdetail_cas", 1006).getString("receredtype"));
    }

    @Test
    void sameNameTransferPairIsUndoneAndTheOtherSidesDraftBillDeleted() throws Exception {
        // Calls the helper directly with detail 1001 and the receipt bill entity; 1001 and 1002
        // form the pair.
        JSONObject out = StartRunner.run("call", "opservice.helper.DealTheSameNameTransHelper", "dealCancleRuleSameNameTrans",
                "same-name.json", "@bei_intelrec:1001", "\"cas_recbill\"");
        for (long id : new long[]{1001, 1002}) {
            JSONObject detail = StartRunner.changed(out, "bei_transdetail_cas", id);
            assertEquals("0", detail.getString("receredtype"));
            assertTrue(detail.getJSONArray("recedbillentry").isEmpty());
        }
        // The deletion appears as a deletework op_log entry for cas_paybill 3002.
        JSONObject deleted = (JSONObject) out.getJSONObject("changed").getJSONObject("op_log").values().iterator().next();
        assertEquals("deletework", deleted.getString("operation"));
        assertEquals("cas_paybill", deleted.getString("entity"));
        assertEquals(3002L, deleted.getLongValue("billid"));
    }
}
