package kd.tmc.bei.business.opservice.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

class DetailImportSaveServiceTest {

    @Test
    void importedDetailIsSavedWithItsAccountAndSideAndARepeatOfAHeldOneIsRefused() throws Exception {
        JSONObject out = StartRunner.run("op", "opservice.detail.DetailImportSaveService", "bei_betransdetail_imp", "detail-import-save.json",
                "--op", "save", "--ids", "2002,2003", "--new", "--validators", "validate.detail.DetailImportSaveValdator");
        assertTrue(StartRunner.error(out, 2002).contains("D-1"));
        assertFalse(StartRunner.passed(out, 2002));
        // a refused new record was never in the store: not reported as deleted
        assertFalse(out.getJSONObject("changed").getJSONObject("bei_transdetail").containsKey("2002"));
        JSONObject saved = StartRunner.changed(out, "bei_transdetail", 2003);
        assertEquals(11L, saved.getLongValue("accountbank"));
        assertEquals(0, saved.getBigDecimal("debitamount").compareTo(new BigDecimal("60")));
        assertEquals(0, saved.getBigDecimal("unconfirmamount").compareTo(new BigDecimal("60")));
        assertFalse(saved.getString("bankcheckflag").isEmpty());
        // a detail is no bill: the save gives it no bill status
        assertFalse(saved.containsKey("billstatus"));
        // the account has no bank interface: its balances come from the details, the held one included
        JSONObject balances = out.getJSONObject("changed").getJSONObject("bei_bankbalance");
        BigDecimal closing = balances.values().stream().map(b -> (JSONObject) b)
                .filter(b -> b.getString("bizdate").startsWith("2026-11-29")).findFirst().get().getBigDecimal("amount");
        assertEquals(0, closing.compareTo(new BigDecimal("40")));
    }

    /** Imports the details of ids and gives the balances then written for the account, by day. */
    private static Map<String, BigDecimal[]> balances(String ids, long account) throws Exception {
        JSONObject out = StartRunner.run("op", "opservice.detail.DetailImportSaveService", "bei_betransdetail_imp", "detail-import-balances.json",
                "--op", "save", "--ids", ids, "--new", "--validators", "validate.detail.DetailImportSaveValdator");
        Map<String, BigDecimal[]> days = new TreeMap<>();
        out.getJSONObject("changed").getJSONObject("bei_bankbalance").values().stream().map(b -> (JSONObject) b)
                .filter(b -> b != null && b.getLongValue("accountbank") == account)
                .forEach(b -> days.put(b.getString("bizdate").substring(0, 10), new BigDecimal[]{b.getBigDecimal("amount"), b.getBigDecimal("lstbalance")}));
        return days;
    }

    @Test
    void anAccountClosedInsideTheWindowEndsOnlyItsOwnBalances() throws Exception {
        Map<String, BigDecimal[]> days = balances("2011,2012", 12);
        assertEquals(0, days.get("2026-12-01")[0].compareTo(new BigDecimal("50")));
    }

    @Test
    void withABalanceLogTheRecalculationStaysInTheWindowAndOpensFromTheDayBefore() throws Exception {
        // last updated before the window: opens from the stored balance of the day before the window
        assertEquals(0, balances("2013", 13).get("2026-12-01")[0].compareTo(new BigDecimal("600")));
        // no stored balance on the last update day: opens from zero
        assertEquals(0, balances("2018", 18).get("2026-12-01")[0].compareTo(new BigDecimal("100")));
        // both delete markers before the window: recalculated from the day after the last update
        assertEquals("2026-11-26", balances("2014", 14).keySet().iterator().next());
    }

    @Test
    void withoutABalanceLogTheBalancesAreDerivedFromTheNearestStoredOne() throws Exception {
        // backwards from a stored balance: each day's opening balance takes that day's details
        Map<String, BigDecimal[]> days = balances("2015", 15);
        assertEquals(0, days.get("2026-11-28")[0].compareTo(new BigDecimal("700")));
        assertEquals(0, days.get("2026-11-28")[1].compareTo(new BigDecimal("500")));
        // forwards from a balance days before the window, over the details between
        assertEquals(0, balances("2017", 17).get("2026-12-01")[0].compareTo(new BigDecimal("1300")));
    }
}
