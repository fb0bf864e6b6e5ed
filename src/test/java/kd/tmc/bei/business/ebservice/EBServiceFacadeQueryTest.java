/*
 * Drives the bank query calls through StartRunner's "call" mode and checks what each run returns
 * under "result" and the records it reports under "changed", by entity and then id. Most runs go
 * to FACADE on DATA. Two cases first write an altered copy of the data under target/test-data and
 * run on that: one checks that details already held are not saved twice, the other that a second
 * currency of an account is kept apart. Amounts are compared by value, and lookups by field scan
 * the changed records.
 */
package kd.tmc.bei.business.ebservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.tmc.bei.business.StartRunner;

/** The facade's query calls against the bank gateway, on bank-query.json (the bank gives two details a page). */
class EBServiceFacadeQueryTest {
    private static final String FACADE = "ebservice.api.EBServiceFacadeImpl";
    private static final String DATA = "bank-query.json";

    private static JSONObject call(String method, String... args) throws Exception {
        return StartRunner.run("call", FACADE, method, DATA, args);
    }

    /**
     * Gives an empty object rather than null when the run changed nothing of that entity, so
     * callers can size it or test it without a null check. A run with no "changed" object at all
     * would still fail here.
     */
    private static JSONObject records(JSONObject out, String entity) {
        JSONObject records = out.getJSONObject("changed").getJSONObject(entity);
        return records == null ? new JSONObject() : records;
    }

    /**
     * Scans the ids in the map's order and returns the first match, or null when none matches. A
     * caller that dereferences the result then fails with a NullPointerException rather than an
     * assertion message.
     */
    private static JSONObject find(JSONObject records, String field, String value) {
        for (String id : records.keySet()) {
            if (value.equals(records.getJSONObject(id).getString(field))) {
                return records.getJSONObject(id);
            }
        }
        return null;
    }

    /**
     * Both sides go through BigDecimal.compareTo, so 300, 300.0 and 300.00 are all equal. A null
     * actual becomes the text "null" and fails to parse instead of failing the assertion.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))), "amount " + actual);
    }

    @Test
    void detailsOfTheRangeAreDownloadedPageByPageAndNotSavedTwice() throws Exception {
        // idList names account 11, the same id later read back from accountbank.
        String query = "{\"idList\":[11],\"beginDate\":\"2026-11-01\",\"endDate\":\"2026-11-10\"}";
        JSONObject out = StartRunner.run("call", "ebservice.EBDetailQueryService", "downTransDetails", DATA, "--with", query);
        assertEquals(2, out.getJSONArray("result").size());
        JSONObject details = records(out, "bei_transdetail_cas");
        // Three details are saved in all, gathered across the pages.
        assertEquals(3, details.size());
        JSONObject sale = find(details, "description", "sales");
        assertAmount("300", sale.get("creditamount"));
        assertAmount("300", sale.get("unconfirmamount"));
        // transbalance is the bank's balance after the transaction. The 1300 here is also the
        // closing amount the balance test below expects for its third day.
        assertAmount("1300", sale.get("transbalance"));
        assertEquals("R-1", sale.getString("receiptno"));
        assertEquals(11L, sale.getLongValue("accountbank"));
        // billno is generated, so only its TD- prefix is fixed.
        assertTrue(sale.getString("billno").startsWith("TD-"));
        // A debit detail carries its amount on debitamount, not on creditamount.
        assertAmount("50", find(details, "description", "rent").get("debitamount"));

        // again, with the three details held: none is added
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/data", DATA)),
                StandardCharsets.UTF_8), Feature.OrderedField);
        // The source data is read again with its field order kept, and bei_transdetail_cas is
        // replaced by the three details just saved, so the second run starts with them held.
        data.put("bei_transdetail_cas", new JSONArray(new ArrayList<>(details.values())));
        // The directory is created first because createTempFile needs it to exist.
        Path again = Files.createTempFile(Files.createDirectories(Paths.get("target", "test-data")), "held", ".json");
        Files.write(again, data.toJSONString().getBytes(StandardCharsets.UTF_8));
        // The absolute path goes where the other runs pass a name under src/test/resources/data.
        JSONObject second = StartRunner.run("call", "ebservice.EBDetailQueryService", "downTransDetails", again.toAbsolutePath().toString(), "--with", query);
        // containsAll plus a size of three means the second run reports exactly the held ids and
        // adds no new record.
        assertTrue(details.keySet().containsAll(records(second, "bei_transdetail_cas").keySet()));
        assertEquals(3, records(second, "bei_transdetail_cas").size());
    }

    @Test
    void detailsOfAnAccountTheBankDoesNotHoldComeBackAsAnError() throws Exception {
        // Account 12 is one the bank data does not hold. The error must name its account number,
        // and no detail may be saved.
        JSONObject out = call("downTransDetails", "{\"bankAcct\":\"@bd_accountbanks:12\",\"curr\":\"@bd_currency:1\","
                + "\"beginDate\":\"2026-11-01\",\"endDate\":\"2026-11-10\"}", "[]");
        assertTrue(out.getJSONObject("result").getString("errMsg").contains("6222000077"));
        assertNull(out.getJSONObject("changed").get("bei_transdetail_cas"));
    }

    @Test
    void batchBalanceSavesTheClosingBalanceOfEachDay() throws Exception {
        String query = "{\"balanceQueryParam\":{\"currency\":\"@bd_currency:1\",\"beginDate\":\"2026-11-02\","
                + "\"endDate\":\"2026-11-04\",\"idList\":[11]},\"bankAcct\":\"@bd_accountbanks:11\",\"currency\":\"@bd_currency:1\","
                + "\"bankAccts\":[\"6222000011\"]}";
        // the bank holds the account in another currency
        assertTrue(records(call("queryBatchBalance", query.replace("@bd_currency:1", "@bd_currency:2"), "[]"), "bei_bankbalance").isEmpty());
        // Four records are expected from three days asked: the three daily balances plus held
        // record 602, whose end date moves to the day before the first day asked.
        JSONObject out = call("queryBatchBalance", query, "[]");
        JSONObject balances = records(out, "bei_bankbalance");
        assertEquals(4, balances.size());
        // the balance held before the days asked now ends the day before them
        assertEquals("2026-11-01 00:00:00", balances.getJSONObject("602").getString("enddate"));
        assertAmount("1000", find(balances, "bizdate", "2026-11-02 00:00:00").get("amount"));
        JSONObject third = find(balances, "bizdate", "2026-11-03 00:00:00");
        assertAmount("1300", third.get("amount"));
        // lstbalance is the closing amount of the day before, 1000, the same as the second day's
        // amount.
        assertAmount("1000", third.get("lstbalance"));
        assertAmount("1200", find(balances, "bizdate", "2026-11-04 00:00:00").get("amount"));
    }

    @Test
    void batchBalanceKeepsEachCurrencyOfAnAccountApart() throws Exception {
        // the bank holds the account in dollars too
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/data", DATA)),
                StandardCharsets.UTF_8), Feature.OrderedField);
        // The dollar holding goes into $bank.accounts of a copied data file with a balance of 50,
        // while the query still asks in currency 1.
        data.getJSONObject("$bank").getJSONArray("accounts").add(JSON.parseObject(
                "{\"accNo\": \"6222000011\", \"accName\": \"Company One\", \"currency\": \"USD\", \"balance\": 50.00, \"bankName\": \"Demo Bank\"}"));
        Path file = Files.createTempFile(Files.createDirectories(Paths.get("target", "test-data")), "usd", ".json");
        Files.write(file, data.toJSONString().getBytes(StandardCharsets.UTF_8));
        String query = "{\"balanceQueryParam\":{\"currency\":\"@bd_currency:1\",\"beginDate\":\"2026-11-02\","
                + "\"endDate\":\"2026-11-04\",\"idList\":[11]},\"bankAcct\":\"@bd_accountbanks:11\",\"currency\":\"@bd_currency:1\","
                + "\"bankAccts\":[\"6222000011\"]}";
        JSONObject balances = records(StartRunner.run("call", FACADE, "queryBatchBalance", file.toAbsolutePath().toString(), query, "[]"), "bei_bankbalance");
        List<JSONObject> dollars = new ArrayList<>();
        List<JSONObject> third = new ArrayList<>();
        // Records in currency 2 are the dollar ones. Of the rest, only the record dated the third
        // day is kept.
        for (Object b : balances.values()) {
            JSONObject balance = (JSONObject) b;
            if ("2".equals(balance.getString("currency"))) {
                dollars.add(balance);
            } else if ("2026-11-03 00:00:00".equals(balance.getString("bizdate"))) {
                third.add(balance);
            }
        }
        // Three dollar days at a constant 50 and a single currency-1 record still at 1300: the
        // dollar balances neither replace nor merge with the others.
        assertEquals(3, dollars.size());
        dollars.forEach(d -> assertAmount("50", d.get("amount")));
        assertEquals(1, third.size());
        assertAmount("1300", third.get(0).get("amount"));
    }

    @Test
    void receiptsAreSavedWithTheirFilesFromTheFileService() throws Exception {
        JSONObject out = call("downReceipt", "{\"accountBank\":\"@bd_accountbanks:11\",\"currency\":\"@bd_currency:1\","
                + "\"beginDate\":\"2026-11-01\",\"endDate\":\"2026-11-10\"}");
        assertEquals(3, out.getJSONObject("result").getIntValue("count"));
        // R-1 carries the same 300 as the sales detail of the download test.
        JSONObject income = find(records(out, "bei_elecreceipt"), "receiptno", "R-1");
        assertEquals(11L, income.getLongValue("accountbank"));
        assertEquals("6228880001", income.getString("oppbanknumber"));
        assertAmount("300", income.get("amount"));
        // The receipt must point at a real file on disk, not only at a stored name.
        assertTrue(Files.isRegularFile(Paths.get("target/files/bank-query", income.getString("uploadfilename"))));
    }

    @Test
    void statementsOfTheEndedMonthsAreImportedFromTheirFiles() throws Exception {
        JSONObject out = call("downElecStatement", "{\"bankAcct\":\"@bd_accountbanks:11\",\"currency\":\"@bd_currency:1\","
                + "\"beginDate\":\"2026-10-01\",\"endDate\":\"2026-12-31\"}");
        assertNull(out.getJSONObject("result").get("errMsg"));
        JSONObject statements = records(out, "bei_elecstatement");
        // The range spans three months, but only two statements are expected because, per the
        // case's name, only ended months get one.
        assertEquals(2, statements.size());
        JSONObject november = find(statements, "period", "2026-11-01 00:00:00");
        assertEquals(11L, november.getLongValue("accountbank"));
        JSONArray lines = november.getJSONArray("entryentity");
        assertEquals(4, lines.size());
        assertAmount("300", lines.getJSONObject(0).get("e_creditamount"));
        // The last of the four lines closes at 1150, the amount expected below on balance
        // statement 702.
        assertAmount("1150", lines.getJSONObject(3).get("e_acctamount"));
    }

    @Test
    void anAccountIsSyncedToTheBankAndItsLoginsListed() throws Exception {
        JSONObject out = call("syncBankAcct", "@bd_accountbanks:11", "false");
        assertEquals("SUCCESS", out.getJSONObject("result").getString("statusCode"));
        assertTrue(find(records(out, "bank_account"), "accno", "6222000011").getBoolean("synced"));
        JSONObject logins = call("getBankLoginList", "@bd_accountbanks:11");
        // The logins must come back in the order held, L1 then L2.
        assertEquals(List.of("L1", "L2"), logins.getJSONObject("result").getJSONArray("loginList").toJavaList(String.class));
    }

    @Test
    void balanceStatementsAreQueriedAndReconciledOnlyOnTheBanksBalance() throws Exception {
        String query = "{\"bankAcct\":\"@bd_accountbanks:11\",\"currency\":\"@bd_currency:1\","
                + "\"beginMonth\":\"2026-09-01\",\"endMonth\":\"2026-11-01\",\"queryFromBank\":true}";
        // In currency 2 the bank holds no statement for the account, so the count is 0.
        assertEquals(0, call("queryElecBalanceAcc", query.replace("@bd_currency:1", "@bd_currency:2")).getJSONObject("result").getIntValue("count"));
        // a sync only asks: the bank keeps no statement of a month never handed over; the log names the bill
        JSONObject synced = call("syncElecBalanceAcc", "{\"elecBalanceBill\":\"@bei_elecbalancestate_acc:701\"}");
        assertNull(synced.getJSONObject("changed").get("bank_balancestatement"));
        assertEquals("EB-701", find(records(synced, "bei_banklogentry"), "billid", "701").getString("billno"));
        JSONObject out = call("queryElecBalanceAcc", query);
        // The count is 1, yet both the first month's new statement and held statement 702, at
        // 1150, are expected among the changes.
        assertEquals(1, out.getJSONObject("result").getIntValue("count"));
        JSONObject september = find(records(out, "bei_elecbalancestate_acc"), "stateno", "6222000011-202609");
        assertAmount("1000", september.get("amount"));
        assertAmount("1150", StartRunner.changed(out, "bei_elecbalancestate_acc", 702).get("amount"));

        JSONObject agreed = call("feedBackElecBalanceAcc", "{\"elecBalanceBill\":\"@bei_elecbalancestate_acc:701\",\"agree\":true}");
        assertEquals("OC", StartRunner.changed(agreed, "bei_elecbalancestate_acc", 701).getString("bankstatus"));
        // Passing true to matchElecBalance on 702 is refused with ROLLBACK. The message must quote
        // 1150, the bank's balance for that statement, and 702 must be absent from the changes.
        JSONObject refused = call("matchElecBalance", "@bei_elecbalancestate_acc:702", "true");
        assertEquals("ROLLBACK", refused.getJSONObject("result").getString("statusCode"));
        assertTrue(refused.getJSONObject("result").getString("errMsg").contains("1150"));
        assertNull(StartRunner.changed(refused, "bei_elecbalancestate_acc", 702));
    }

    @Test
    void theLatestBalanceIsTheOneOfTheLastDay() throws Exception {
        // A second facade, run against the same data file.
        String facade = "service.factory.impl.BankServiceFacadeImpl";
        assertAmount("1000", StartRunner.run("call", facade, "getCurBalance", DATA, "11", "1").get("result"));
        JSONObject batch = StartRunner.run("call", facade, "getBalanceBatch", DATA, "[100]", "[11]", "\"2026-10-30\"");
        // The result is keyed by the ids joined with dashes, as 100-11-1. The balance of the last
        // day up to the given date is 990.
        assertAmount("990", batch.getJSONObject("result").get("100-11-1"));
    }
}
