/*
 * Calls the auto-match service and two helpers directly, with each argument given as JSON text,
 * and checks what they write. Each execute call passes one match row, then a way, a map of rule
 * names by detail id, a boolean and a list of bill ids to confirm. The match row ties detail 1301
 * to receipt bill REC-2301 with a bank check flag. The last test runs the list auto-match and then
 * the smart write against the payment data.
 */
package kd.tmc.bei.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

class AutoMatchServiceImplTest {

    /**
     * A single receipt match row; its bankCheckFlag is the value bank journal 4301 is expected to
     * take on.
     */
    private static final String PARAM = "[{\"sourceEntity\":\"bei_intelrec\",\"transDetailId\":1301,\"recedBillType\":\"cas_recbill\","
            + "\"recedBillNumber\":\"REC-2301\",\"recedBillId\":2301,\"amount\":120.00,"
            + "\"bankCheckFlag\":\"BCF-1301\",\"thisOpnumber\":\"OP-1\",\"direction\":\"rec\"}]";

    @Test
    void matchGivesTheBillsBankJournalTheDetailsBankCheckFlag() throws Exception {
        JSONObject out = StartRunner.run("call", "service.factory.impl.AutoMatchServiceImpl", "execute", "automatch-service.json",
                PARAM, "\"handmatch\"", "{}", "true", "[]");
        assertEquals("BCF-1301", StartRunner.changed(out, "cas_bankjournal", 4301).getString("bankcheckflag"));
    }

    @Test
    void billsToConfirmGivenAsIdsAreReceivedAndRuleNamesFoundByDetailId() throws Exception {
        JSONObject out = StartRunner.run("call", "service.factory.impl.AutoMatchServiceImpl", "execute", "automatch-service.json",
                PARAM, "\"automatch\"", "{\"1301\":\"Rule A\"}", "true", "[2301]");
        // Only the first op_log record is read, so the test relies on this run writing a single
        // log.
        JSONObject log = (JSONObject) out.getJSONObject("changed").getJSONObject("op_log").values().iterator().next();
        assertEquals("rec", log.getString("operation"));
        assertEquals(2301L, log.getLongValue("billid"));
        assertEquals("Rule A", StartRunner.changed(out, "bei_transdetail_cas", 1301).getString("rulename"));
    }

    @Test
    void listAutoMatchAndSmartWriteTakeWholeNumbersAsTheStoresIds() throws Exception {
        JSONObject out = StartRunner.run("call", "helper.AutoMatchHelper", "autoMatchByBizType", "automatch-pay.json",
                "[{\"primaryKeyValue\":1101}]", "[\"pay\"]", "\"OP-9\"", "\"pay\"");
        assertEquals(Boolean.TRUE, out.get("result"));
        JSONObject calc = (JSONObject) out.getJSONObject("changed").getJSONObject("cas_autocalresult").values().iterator().next();
        // The bill sits in row 1 of the entry table, not row 0, and its id must come back as the
        // long 2101.
        assertEquals(2101L, calc.getJSONArray("entryentity").getJSONObject(1).getLongValue("billid"));
        out = StartRunner.run("call", "helper.SmartRecPayHelper", "writeDetail", "automatch-pay.json",
                "{\"1101\":{\"way\":\"pay\",\"recedbilltype\":\"cas_paybill\",\"recedbillnumber\":\"PAY-2101\",\"recedbillid\":2101}}");
        JSONObject entry = StartRunner.changed(out, "bei_transdetail_cas", 1101).getJSONArray("recedbillentry").getJSONObject(0);
        assertEquals(2101L, entry.getLongValue("e_recedbillid"));
    }
}
