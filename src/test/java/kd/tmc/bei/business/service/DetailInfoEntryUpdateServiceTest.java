/*
 * Calls the detail-info update service, which fills the bank-check entry of bills with data from
 * their transaction details, then parses its JSON result text. With detailinfo-update.json it
 * reports SUCCESS and fills payment, receipt and agent-payment bills. With the error data it
 * reports ERROR with a message, and bill types handled before the failure keep what was written.
 */
package kd.tmc.bei.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

class DetailInfoEntryUpdateServiceTest {

    private static final String SERVICE = "service.DetailInfoEntryUpdateService";

    @Test
    void smartMatchedBillsGetTheirDetailsInfoAndOthersAreLeft() throws Exception {
        JSONObject out = StartRunner.run("call", SERVICE, "bizBillDetailInfoDataUpdate", "detailinfo-update.json");
        assertEquals("SUCCESS", JSON.parseObject(out.getString("result")).getString("statusCode"));
        // The first bank-check row of payment bill 501 takes the detail's number, date, currency
        // and debit amount.
        JSONObject pay = StartRunner.changed(out, "cas_paybill", 501).getJSONArray("bankcheckentity").getJSONObject(0);
        assertEquals("TD-1001", pay.getString("edetailbillno"));
        assertEquals("2026-10-15 00:00:00", pay.getString("ebizdate"));
        assertEquals(1L, pay.getLongValue("ecurrency"));
        assertEquals(0, pay.getBigDecimal("edebitamount").compareTo(new BigDecimal("100")));
        // Payment bill 503 points at the same detail, TD-1001, as bill 501.
        assertEquals("TD-1001", StartRunner.changed(out, "cas_paybill", 503).getJSONArray("bankcheckentity").getJSONObject(0).getString("edetailbillno"));
        // Row 1 of receipt bill 601 is checked: it holds detail 1002 with a credit amount of 60.
        JSONObject rec = StartRunner.changed(out, "cas_recbill", 601).getJSONArray("bankcheckentity").getJSONObject(1);
        assertEquals(1002L, rec.getLongValue("edetailid"));
        assertEquals(0, rec.getBigDecimal("ecreditamount").compareTo(new BigDecimal("60")));
        assertEquals("TD-1003", StartRunner.changed(out, "cas_agentpaybill", 701).getJSONArray("bankcheckentity").getJSONObject(0).getString("edetailbillno"));
        // Payment bill 502 is not among the written bills.
        assertNull(StartRunner.changed(out, "cas_paybill", 502));
    }

    @Test
    void anErrorIsReportedAndBillTypesDoneBeforeStaySaved() throws Exception {
        JSONObject out = StartRunner.run("call", SERVICE, "bizBillDetailInfoDataUpdate", "detailinfo-update-error.json");
        JSONObject result = JSON.parseObject(out.getString("result"));
        assertEquals("ERROR", result.getString("statusCode"));
        assertNotNull(result.getString("message"));
        // The payment bill is written even though the call ends in error, while receipt bill 601
        // is not, so the failure does not undo earlier bill types.
        assertNotNull(StartRunner.changed(out, "cas_paybill", 501));
        assertNull(StartRunner.changed(out, "cas_recbill", 601));
    }
}
