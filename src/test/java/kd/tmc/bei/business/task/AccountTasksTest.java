/*
 * Runs the balance check for accounts 11 and 12 on one day, then the missing-record repair task,
 * both over account-tasks.json. The check writes a missing record only for the account that lacks
 * its balance of the day. The repair task then picks a held missing record, takes the balance from
 * the bank and marks the record with its result.
 */
package kd.tmc.bei.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

class AccountTasksTest {

    @Test
    void aDayMissingFromTheHeldBalancesIsFoundAndRepairedFromTheBank() throws Exception {
        JSONObject found = StartRunner.run("call", "helper.BalanceCheckErrorHelper", "processBankCheck", "account-tasks.json",
                "[11,12]", "\"2026-11-30\"", "\"\"");
        JSONObject records = found.getJSONObject("changed").getJSONObject("bei_missingreord");
        // account 11 lacks its balance of the day; account 12 holds balances and details that agree
        assertEquals(1, records.size());
        JSONObject missing = (JSONObject) records.values().iterator().next();
        assertEquals(11L, missing.getLongValue("accountbank"));
        // B2 is the correction type the check gives this account's missing balance.
        assertEquals("B2", missing.getString("correcttype"));

        // the repair task takes a held record of a day without a balance, not one already tried as often as allowed
        JSONObject out = StartRunner.runTask("task.MissingRecordRepairTask", "account-tasks.json");
        JSONObject repaired = StartRunner.changed(out, "bei_missingreord", 601);
        assertEquals("A", repaired.getString("checkresult"));
        // Record 601 ends with check result "A" and one try counted.
        assertEquals(1, repaired.getIntValue("trynum"));
        JSONObject balance = (JSONObject) out.getJSONObject("changed").getJSONObject("bei_bankbalance").values().stream()
                .filter(b -> ((JSONObject) b).getString("bizdate").startsWith("2026-11-28")).findFirst().orElse(null);
        assertNotNull(balance);
        // The balance written for 2026-11-28 is 1000.
        assertEquals(0, balance.getBigDecimal("amount").compareTo(new BigDecimal("1000")));
        // Record 602 is not among the records this repair run writes.
        assertNull(StartRunner.changed(out, "bei_missingreord", 602));
    }
}
