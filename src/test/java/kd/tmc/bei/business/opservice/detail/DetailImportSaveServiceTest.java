package kd.tmc.bei.business.opservice.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

class DetailImportSaveServiceTest {

    @Test
    void importedDetailIsSavedWithItsAccountAndSideAndARepeatOfAHeldOneIsRefused() throws Exception {
        // --new saves the records as new. Detail 2002 repeats the held D-1, so its message names
        // D-1.
        JSONObject out = StartRunner.run("op", "opservice.detail.DetailImportSaveService", "bei_betransdetail_imp", "detail-import-save.json",
                "--op", "save", "--ids", "2002,2003", "--new", "--validators", "validate.detail.DetailImportSaveValdator");
        assertTrue(StartRunner.error(out, 2002).contains("D-1"));
        assertFalse(StartRunner.passed(out, 2002));
        // a refused new record was never in the store: not reported as deleted
        assertFalse(out.getJSONObject("changed").getJSONObject("bei_transdetail").containsKey("2002"));
        JSONObject saved = StartRunner.changed(out, "bei_transdetail", 2003);
        assertEquals(11L, saved.getLongValue("accountbank"));
        assertEquals(0, saved.getBigDecimal("debitamount").compareTo(new BigDecimal("60")));
        // Nothing is confirmed yet, so the unconfirmed amount equals the whole debit.
        assertEquals(0, saved.getBigDecimal("unconfirmamount").compareTo(new BigDecimal("60")));
        assertFalse(saved.getString("bankcheckflag").isEmpty());
        // a detail is no bill: the save gives it no bill status
        assertFalse(saved.containsKey("billstatus"));
        // the account has no bank interface: its balances come from the details, the held one included
        JSONObject balances = out.getJSONObject("changed").getJSONObject("bei_bankbalance");
        // The balance is picked by a date prefix because stored dates carry a time part.
        BigDecimal closing = balances.values().stream().map(b -> (JSONObject) b)
                .filter(b -> b.getString("bizdate").startsWith("2026-11-29")).findFirst().get().getBigDecimal("amount");
        assertEquals(0, closing.compareTo(new BigDecimal("40")));
    }
}
