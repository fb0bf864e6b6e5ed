/*
 * Runs the balance-statement query operation on bei_elecbalancequery against bank-query.json and
 * checks what it writes: two statement records, none for 701, one for 702, and one more whose
 * stateno is built from the account number and a yyyyMM period.
 */
package kd.tmc.bei.business.elec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

class ElecBalanceStateAccQueryTest {

    @Test
    void balanceStatementsOfTheMonthsAreQueriedFromTheBankSkippingAReconciledOne() throws Exception {
        JSONObject out = StartRunner.run("op", "opservice.elec.ElecBalanceStateAccQueryService", "bei_elecbalancequery", "bank-query.json");
        // The result message names the month that is already reconciled, the one that is skipped.
        assertTrue(out.getJSONObject("result").getString("message").contains("2026年10月已完成余额对账"));
        JSONObject states = out.getJSONObject("changed").getJSONObject("bei_elecbalancestate_acc");
        assertEquals(2, states.size());
        assertNull(states.get("701"));
        assertTrue(states.containsKey("702"));
        // Removing 702 leaves only the other record, so its stateno can be read without knowing
        // its generated key; this relies on the size check just above.
        states.remove("702");
        assertEquals("6222000011-202609", states.getJSONObject(states.keySet().iterator().next()).getString("stateno"));
    }
}
