/*
 * Runs the bank-check-flag converter on its JSON fixture and reads back the saved payment bill
 * 501. Its flag field and its tag field both hold the upstream codes joined by a comma. Its check
 * entity holds one row per code, and each row carries the detail's number and debit amount.
 */
package kd.tmc.bei.business.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;
import kd.tmc.bei.example.Start;

class BankCheckFlagConverterTest {

    @Test
    void downstreamBillHoldsTheUpstreamCodesAndAnUpstreamBillWithoutOneAddsNothing() throws Exception {
        JSONObject out = Start.run("convert", "convert.BankCheckFlagConverter", "src/test/resources/data/convert-bankcheck.json");
        JSONObject bill = StartRunner.changed(out, "cas_paybill", 501);
        assertEquals("A1,B2", bill.getString("bankcheckflag"));
        assertEquals("A1,B2", bill.getString("bankcheckflag_tag"));
        JSONArray rows = bill.getJSONArray("bankcheckentity");
        // Two rows are expected, one per code; the upstream bill without a code adds no row.
        assertEquals(2, rows.size());
        assertEquals("B2", rows.getJSONObject(1).getString("ebankcheckflag"));
        assertEquals("TD-1002", rows.getJSONObject(1).getString("edetailbillno"));
        // compareTo is used instead of equals, so a scale difference such as 50 against 50.00
        // still counts as equal.
        assertEquals(0, rows.getJSONObject(1).getBigDecimal("edebitamount").compareTo(new BigDecimal("50")));
    }
}
