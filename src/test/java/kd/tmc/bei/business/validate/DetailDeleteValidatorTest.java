/*
 * Runs the transaction-detail delete validator over detail-delete.json. Detail 1001, in a closed
 * period, is refused with a message naming 2026-10. Detail 1002, in an open period, passes with no
 * error at all.
 */
package kd.tmc.bei.business.validate;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

class DetailDeleteValidatorTest {

    @Test
    void detailInClosedPeriodIsRefusedAndOpenPeriodPasses() throws Exception {
        JSONObject out = StartRunner.run("validate", "validate.detail.TransDetailDeleteValidator", "bei_transdetail", "detail-delete.json");
        assertTrue(StartRunner.error(out, 1001).contains("2026-10"));
        assertNull(StartRunner.error(out, 1002));
        assertTrue(StartRunner.passed(out, 1002));
    }
}
