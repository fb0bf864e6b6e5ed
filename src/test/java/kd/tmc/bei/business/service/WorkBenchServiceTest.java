package kd.tmc.bei.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

/** The workbench entry of selected details: by rule, and by hand toward a chosen bill. */
class WorkBenchServiceTest {

    /**
     * The arguments are the primary keys as a JSON array, the source entity, two empty maps, the
     * target bill and the way.
     */
    private static JSONObject execute(String pks, String target, String way) throws Exception {
        return StartRunner.run("call", "service.factory.impl.WorkBenchServiceImpl", "execute", "rule-entry.json",
                pks, "\"bei_intelrec\"", "{}", "{}", "\"" + target + "\"", "\"" + way + "\"");
    }

    @Test
    void byRuleTakesTheRuleNamedOnTheDetailAndReportsTheUnmatched() throws Exception {
        // Detail 1002 has no rule and is left, yet the result is still true.
        JSONObject out = execute("[1004,1002]", "", "rule");
        // The detail names its rule, so it is entered although the rule's filter does not hold for it.
        assertEquals(true, out.get("result"));
        JSONObject bills = out.getJSONObject("changed").getJSONObject("cas_recbill");
        // Only one receipt is created, the one for 1004.
        assertEquals(1, bills.size());
        JSONObject bill = bills.getJSONObject(bills.keySet().iterator().next());
        assertEquals(1004L, bill.getLongValue("sourcebillid"));
        assertEquals("ACME Ltd", bill.getString("payername"));
        assertEquals("1", StartRunner.changed(out, "bei_transdetail", 1004).getString("receredtype"));
        assertNull(StartRunner.changed(out, "bei_transdetail", 1002));
    }

    @Test
    void byHandPushesToTheChosenTransferBill() throws Exception {
        JSONObject out = execute("[1002]", "upbill", "hand");
        // The result is false here even though the bill is saved and the detail entered.
        assertEquals(false, out.get("result"));
        JSONObject bills = out.getJSONObject("changed").getJSONObject("fca_transupbill");
        JSONObject bill = bills.getJSONObject(bills.keySet().iterator().next());
        assertEquals(1002L, bill.getLongValue("sourcebillid"));
        // the receipt's rule, not the payment's rule to the same bill on the same table
        assertEquals(0, bill.getJSONArray("entrys").getJSONObject(0).getBigDecimal("e_amount").compareTo(new java.math.BigDecimal("300")));
        assertEquals("1", StartRunner.changed(out, "bei_transdetail", 1002).getString("receredtype"));
    }
}
