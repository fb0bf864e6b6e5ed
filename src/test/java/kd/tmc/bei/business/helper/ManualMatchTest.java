/*
 * Tests the manual-match helpers through StartRunner's call mode on manual-match.json. Each call
 * gets a view given as JSON, an after-operation event, rows selected by primary key and a field
 * list. Its effect on the UI is read back as view_log records. bizBillMatchDetail opens
 * cas_manualmatch with filters taken from the selected details, or asks for confirmation first
 * when the event's variables name details that need no match. confirmBizBillMatchDetail later
 * opens the form for the ids kept in the page cache.
 */
package kd.tmc.bei.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

class ManualMatchTest {

    /**
     * This is a minimal view: only the form id of the list the rows come from.
     */
    private static final String VIEW = "{\"billFormId\":\"bei_transdetail\"}";
    /**
     * Two details of the same company, selected by primary key.
     */
    private static final String ROWS = "[{\"primaryKeyValue\":1001},{\"primaryKeyValue\":1002}]";

    /**
     * Builds the event of a successful manualmatch operation with the given variables as its
     * option. It then runs bizBillMatchDetail with null as the fourth argument and returns the
     * single view_log record.
     */
    private static JSONObject shown(String option) throws Exception {
        String event = "{\"source\":{\"operateKey\":\"manualmatch\",\"option\":{\"variables\":" + option + "}},"
                + "\"operationResult\":{\"success\":true}}";
        JSONObject out = StartRunner.run("call", "helper.DetailManualMatchHelper", "bizBillMatchDetail", "manual-match.json",
                VIEW, event, ROWS, "null", "\"bei_transdetail\"", "\"company,accountbank,currency\"");
        JSONObject logs = out.getJSONObject("changed").getJSONObject("view_log");
        // Each call must cause exactly one UI action.
        assertEquals(1, logs.size());
        return logs.getJSONObject(logs.keySet().iterator().next());
    }

    @Test
    void matchFormOpensWithTheSelectedDetailsParameters() throws Exception {
        JSONObject log = shown("{}");
        assertEquals("showForm", log.getString("action"));
        assertEquals("cas_manualmatch", log.getString("formid"));
        JSONObject params = JSON.parseObject(log.getString("params"));
        // Filters come from the selected details: org 100, bank account 11 and currency 1; list
        // values are JSON array text.
        assertEquals(100L, params.getLongValue("filter_org"));
        assertEquals("[11]", params.getString("filter_accountbank"));
        assertEquals("[1]", params.getString("filter_currency"));
        // Both selected ids appear in selection order, and rows are not merged.
        assertEquals("[1001,1002]", params.getString("transdetailid"));
        assertEquals(false, params.getBoolean("ismergerows"));
    }

    @Test
    void aDetailThatNeedsNoMatchAsksFirstAndOpensNothing() throws Exception {
        // noMatchBillNo is itself a string holding a map from detail id to bill number, so its
        // quotes are escaped for Java and again for the nested JSON string.
        JSONObject log = shown("{\"noMatchBillNo\":\"{1002:\\\"TD-1002\\\"}\"}");
        assertEquals("confirm", log.getString("action"));
        // The confirm carries the helper's callBackId, so confirmBizBillMatchDetail can recognise
        // the answer.
        assertEquals(DetailManualMatchHelper.callBackId, log.getString("callbackid"));
        // The prompt starts with the bill number followed by a space.
        assertTrue(log.getString("detail").startsWith("TD-1002 "));
    }

    @Test
    void detailsOfTwoCompaniesAreNotMatchedTogether() throws Exception {
        // Details 1001 and 1003 belong to different companies, so a tip is shown. ROWS (1001,
        // 1002) share a company, so the second call changes nothing.
        JSONObject out = StartRunner.run("call", "helper.DetailManualMatchHelper", "verifySameOrg", "manual-match.json",
                "[{\"primaryKeyValue\":1001},{\"primaryKeyValue\":1003}]", "\"bei_transdetail\"", VIEW, "{\"source\":{}}");
        JSONObject log = (JSONObject) out.getJSONObject("changed").getJSONObject("view_log").values().iterator().next();
        assertEquals("tip", log.getString("action"));
        out = StartRunner.run("call", "helper.DetailManualMatchHelper", "verifySameOrg", "manual-match.json",
                ROWS, "\"bei_transdetail\"", VIEW, "{\"source\":{}}");
        assertTrue(out.getJSONObject("changed").isEmpty());
    }

    @Test
    void receiptGetsAMatchedDetailRow() throws Exception {
        // Writes a match row onto receipt 91 that points at detail 1001 and carries its check
        // flag; the updated receipt is the first element of the result.
        JSONObject out = StartRunner.run("call", "helper.HandMatchServiceHelper", "setMatchDetailEntry", "manual-match.json",
                "@bei_elecreceipt:91", "1001", "\"BCF-1001\"");
        JSONObject row = out.getJSONArray("result").getJSONObject(0).getJSONArray("matchdetailentry").getJSONObject(0);
        assertEquals(1001L, row.getLongValue("e_transdetailid"));
        assertEquals("BCF-1001", row.getString("e_bankcheckflag"));
    }

    @Test
    void confirmOpensTheMatchFormForTheDetailsKeptInThePageCache() throws Exception {
        // The event carries the helper's callBackId and the answer Yes. The ids come from the
        // manualmatchid page-cache entry, not from selected rows.
        JSONObject out = StartRunner.run("call", "helper.DetailManualMatchHelper", "confirmBizBillMatchDetail", "manual-match.json",
                "{\"billFormId\":\"bei_transdetail\",\"pageCache\":{\"manualmatchid\":\"[1001,1002]\"}}",
                "{\"source\":" + VIEW + ",\"callBackId\":\"" + DetailManualMatchHelper.callBackId + "\",\"result\":\"Yes\"}",
                "\"company,accountbank,currency\"");
        JSONObject log = (JSONObject) out.getJSONObject("changed").getJSONObject("view_log").values().iterator().next();
        assertEquals("cas_manualmatch", log.getString("formid"));
        assertEquals("[1001,1002]", JSON.parseObject(log.getString("params")).getString("transdetailid"));
    }
}
