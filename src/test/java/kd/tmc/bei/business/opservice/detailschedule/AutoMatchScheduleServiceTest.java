/*
 * Runs the receipt and payment auto-match schedules over their matching entities and checks each
 * detail's outcome. A matched detail passes and its bill gets match flag "2". A detail left
 * unmatched fails with the fixed empty-result message.
 */
package kd.tmc.bei.business.opservice.detailschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

class AutoMatchScheduleServiceTest {
    /**
     * The message is compared whole, so any change to the schedule's wording breaks both tests.
     */
    private static final String EMPTY = "自动匹配结果为空，可能是因为未配置自动匹配规则，或根据规则未匹配到业务单据。";

    @Test
    void receiptScheduleMatchesAndReportsDetailsLeft() throws Exception {
        JSONObject out = StartRunner.run("op", "opservice.detailschedule.RecAutoMatchScheduleService", "bei_intelrec", "automatch-rec.json");
        assertTrue(StartRunner.passed(out, 1001));
        assertEquals("1", StartRunner.changed(out, "bei_transdetail_cas", 1001).getString("receredtype"));
        assertEquals("2", StartRunner.changed(out, "cas_recbill", 2001).getString("matchflag"));
        assertFalse(StartRunner.passed(out, 1002));
        // Detail 1002 must fail with exactly the empty-result text, not with some other error.
        assertEquals(EMPTY, StartRunner.error(out, 1002));
    }

    @Test
    void paymentScheduleMatchesAndReportsDetailsLeft() throws Exception {
        JSONObject out = StartRunner.run("op", "opservice.detailschedule.PayAutoMatchScheduleService", "bei_intelpay", "automatch-pay.json");
        assertTrue(StartRunner.passed(out, 1101));
        assertEquals("2", StartRunner.changed(out, "cas_paybill", 2101).getString("matchflag"));
        // On the payment side only the message of the unmatched detail is checked, not its passed
        // flag.
        assertEquals(EMPTY, StartRunner.error(out, 1102));
    }
}
