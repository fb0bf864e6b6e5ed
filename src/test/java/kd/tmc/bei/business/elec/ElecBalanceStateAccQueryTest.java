package kd.tmc.bei.business.elec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

class ElecBalanceStateAccQueryTest {

    @Test
    void balanceStatementsOfTheMonthsAreQueriedFromTheBankSkippingAReconciledOne() throws Exception {
        JSONObject out = StartRunner.run("op", "opservice.elec.ElecBalanceStateAccQueryService", "bei_elecbalancequery", "bank-query.json");
        assertTrue(out.getJSONObject("result").getString("message").contains("2026年10月已完成余额对账"));
        JSONObject states = out.getJSONObject("changed").getJSONObject("bei_elecbalancestate_acc");
        assertEquals(2, states.size());
        assertNull(states.get("701"));
        assertEquals(0, new BigDecimal("1150").compareTo(states.getJSONObject("702").getBigDecimal("amount")));
        states.remove("702");
        JSONObject september = states.getJSONObject(states.keySet().iterator().next());
        assertEquals("6222000011-202609", september.getString("stateno"));
        assertEquals(0, new BigDecimal("1000").compareTo(september.getBigDecimal("amount")));
    }
}
