/*
 * Runs rule entry on rule-entry.json in two ways: as tasks given the data path and fixture name,
 * and as operations on bei_intelrec and bei_intelpay with their validators. An entered detail
 * shows receredtype 1, and its bill is looked up among the saved bills. A detail that matches no
 * rule, is already entered, or belongs to an org that has not finished initialising gets no bill
 * and no change. In the operation runs, each refusal is read back as a per-id error.
 */
package kd.tmc.bei.business.opservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

/** Receipt and payment rule entry: the schedule tasks and the rule-enter operations with their checks. */
class RuleEnterTest {
    /**
     * Full path of the fixture, passed to the task runs along with the fixture name.
     */
    private static final String DATA = "src/test/resources/data/rule-entry.json";

    /** The bill pushed from a detail, as saved. */
    private static JSONObject bill(JSONObject out, String entity, long detailId) {
        // Scans every record of the entity in changed. getLongValue gives 0 when sourcebillid is
        // missing, so such records never match a real detail id; null is returned when no bill
        // came from the detail.
        JSONObject bills = out.getJSONObject("changed").getJSONObject(entity);
        for (String id : bills.keySet()) {
            if (bills.getJSONObject(id).getLongValue("sourcebillid") == detailId) {
                return bills.getJSONObject(id);
            }
        }
        return null;
    }

    @Test
    void receiptTaskEntersMatchedDetailsWithTheRuleFields() throws Exception {
        // No ids are given here, so which details get entered is decided from the fixture data.
        JSONObject out = StartRunner.run("task", "task.recpayintel.IntelRecRuleTask", DATA, "rule-entry.json");
        JSONObject acme = bill(out, "cas_recbill", 1001);
        assertEquals(3001L, acme.getLongValue("receivingtype"));
        assertEquals("ACME Ltd", acme.getString("payername"));
        assertEquals("ACME by rule", acme.getString("txt_description"));
        // Bill numbers are generated; only their SK- prefix is fixed.
        assertTrue(acme.getString("billno").startsWith("SK-"));
        assertEquals("1", StartRunner.changed(out, "bei_transdetail", 1001).getString("receredtype"));
        // The second rule row finds the payer by the counterparty's bank account.
        assertEquals(4002L, bill(out, "cas_recbill", 1005).getLongValue("payer"));
        // Detail 1002 matches no rule, so it gets no detail change and no bill.
        assertNull(StartRunner.changed(out, "bei_transdetail", 1002));
        assertNull(bill(out, "cas_recbill", 1002));
        // Detail 1006's org has not finished initialising, as the operation test below reports.
        assertNull(StartRunner.changed(out, "bei_transdetail", 1006));
    }

    @Test
    void receiptOperationRefusesEnteredAndReportsUnmatchedAndUninitialisedOrg() throws Exception {
        // Four ids: 1001 passes, 1002 lacks a receiving type, 1003 is already entered, and 1006's
        // org is not initialised.
        JSONObject out = StartRunner.run("op", "opservice.detailschedule.RecRuleEnterScheduleService", "bei_intelrec",
                "rule-entry.json", "--ids", "1001,1002,1003,1006",
                "--validators", "opservice.detailschedule.RecRuleEnterScheduleValidate");
        assertEquals("只有“待入账”状态的数据才能进行按规则入账。", StartRunner.error(out, 1003));
        // The message comes from a required-field check on the bill that would be created.
        assertEquals("receivingtype of cas_recbill must be entered.", StartRunner.error(out, 1002));
        assertEquals("单据【TD-1006】上的资金组织没有结束初始化", StartRunner.error(out, 1006));
        assertTrue(StartRunner.passed(out, 1001));
        assertEquals("1", StartRunner.changed(out, "bei_transdetail", 1001).getString("receredtype"));
        // A failed id leaves its detail unwritten.
        assertNull(StartRunner.changed(out, "bei_transdetail", 1002));
    }

    @Test
    void paymentTaskEntersMatchedDetailIntoPaymentBill() throws Exception {
        // On the payment side, detail 2001 becomes a cas_paybill with the rule's payment type,
        // bill type, payee and description.
        JSONObject out = StartRunner.run("task", "task.recpayintel.IntelPayRuleTask", DATA, "rule-entry.json");
        JSONObject steel = bill(out, "cas_paybill", 2001);
        assertEquals(3101L, steel.getLongValue("paymenttype"));
        assertEquals(702L, steel.getLongValue("billtype"));
        assertEquals(4101L, steel.getLongValue("payee"));
        assertEquals("Steel Supplier", steel.getString("payeename"));
        assertEquals("Steel by rule", steel.getString("description"));
        assertEquals("1", StartRunner.changed(out, "bei_transdetail", 2001).getString("receredtype"));
        // Details 2002 and 2003 are not written; the operation test below shows the reason for
        // each.
        assertNull(StartRunner.changed(out, "bei_transdetail", 2002));
        assertNull(StartRunner.changed(out, "bei_transdetail", 2003));
    }

    @Test
    void paymentOperationRefusesEnteredDetailWithKdFlag() throws Exception {
        JSONObject out = StartRunner.run("op", "opservice.detailschedule.PayRuleEnterScheduleService", "bei_intelpay",
                "rule-entry.json", "--ids", "2001,2002,2003",
                "--validators", "opservice.detailschedule.PayRuleEnterScheduleValidate");
        // For 2003, the per-id error mentions the pending-entry state, and the overall errors also
        // carry a failure line naming TD-2003.
        assertTrue(StartRunner.error(out, 2003).contains("待入账"));
        assertTrue(out.getJSONObject("result").getJSONArray("errors").toJSONString().contains("交易明细（编号：TD-2003）操作失败"));
        assertEquals("paymenttype of cas_paybill must be entered.", StartRunner.error(out, 2002));
        assertTrue(StartRunner.passed(out, 2001));
        assertEquals("1", StartRunner.changed(out, "bei_transdetail", 2001).getString("receredtype"));
    }
}
