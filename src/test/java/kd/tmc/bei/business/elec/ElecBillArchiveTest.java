/*
 * Calls the archive service's getBizBillTicketList twice on archive.json: once for a payment
 * bill's receipts, named by form id plus page id, and once for an electronic statement. Each call
 * returns a map from bill id to a list of tickets, and the test reads the first ticket of each.
 * Amounts come back as two-decimal strings, so they are compared as text.
 */
package kd.tmc.bei.business.elec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

class ElecBillArchiveTest {

    @Test
    void receiptsAndStatementsOfThePeriodAreHandedOverAsTickets() throws Exception {
        // The scope argument is a JSON string literal. The receipt ticket joins its contract
        // numbers with a comma and repeats the amount in two fields.
        JSONObject receipt = StartRunner.run("call", "opservice.elec.ElecBillArchiveService", "getBizBillTicketList",
                "archive.json", "\"cas_paybill_pageId=page-1\"", "[6001]").getJSONObject("result").getJSONArray("6001").getJSONObject(0);
        assertEquals("4101", receipt.getString("receiptId"));
        assertEquals("HT-01,HT-02", receipt.getString("ContractNumber"));
        assertEquals("350.00", receipt.getString("AmountPayableAndReceivable"));
        assertEquals("350.00", receipt.getString("TransactionAmountInFigures"));
        assertTrue(receipt.getBooleanValue("WhetherReceiptHasBeenReconciled"));
        // The receipt URL is checked by its suffix only, unlike the statement URL, which is
        // compared in full below.
        assertTrue(receipt.getString("url").endsWith("/bei/receipt/R-4101.pdf"));

        JSONObject statement = StartRunner.run("call", "opservice.elec.ElecBillArchiveService", "getBizBillTicketList",
                "archive.json", "\"bei_elecstatement\"", "[5001]").getJSONObject("result").getJSONArray("5001").getJSONObject(0);
        assertEquals("2026", statement.getString("YearOfBankReconciliationStatement"));
        assertEquals("10", statement.getString("MonthOfBankReconciliationStatement"));
        assertEquals("9650.00", statement.getString("AccountBalanceAtTheEndOfReconciliationCycleAmount"));
        JSONArray lines = statement.getJSONArray("InformationOfReconcileDetailsTuple");
        // Detail lines keep their order: the 10000.00 line comes first, then 350.00.
        assertEquals("10000.00", lines.getJSONObject(0).getString("TransactionAmount"));
        assertEquals("350.00", lines.getJSONObject(1).getString("TransactionAmount"));
        assertEquals("/bei/statement/S-5001.pdf", statement.getString("url"));
    }
}
