package kd.tmc.bei.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.tmc.bei.business.StartRunner;
import kd.tmc.bei.example.Start;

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
        assertEquals("B2", missing.getString("correcttype"));

        // the repair task takes the record found, and one already tried as often as allowed
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/data/account-tasks.json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
        JSONArray held = new JSONArray();
        held.add(record(601, 11, "B2", 0));
        held.add(record(602, 12, "B2", 3));
        data.put("bei_missingreord", held);
        Path file = Files.createTempFile(Files.createDirectories(Paths.get("target", "test-data")), "repair", ".json");
        Files.write(file, data.toJSONString().getBytes(StandardCharsets.UTF_8));
        JSONObject out = Start.run("task", "task.MissingRecordRepairTask", file.toString());

        JSONObject repaired = StartRunner.changed(out, "bei_missingreord", 601);
        assertEquals("A", repaired.getString("checkresult"));
        assertEquals(1, repaired.getIntValue("trynum"));
        JSONObject balance = (JSONObject) out.getJSONObject("changed").getJSONObject("bei_bankbalance").values().stream()
                .filter(b -> ((JSONObject) b).getString("bizdate").startsWith("2026-11-30")).findFirst().orElse(null);
        assertNotNull(balance);
        assertEquals(0, balance.getBigDecimal("amount").compareTo(new BigDecimal("1150")));
        assertNull(StartRunner.changed(out, "bei_missingreord", 602));
    }

    private static JSONObject record(long id, long account, String correctType, int tryNum) {
        JSONObject record = new JSONObject(true);
        record.put("id", id);
        record.put("company", new JSONObject().fluentPut("id", 100));
        record.put("accountbank", new JSONObject().fluentPut("id", account));
        record.put("currency", new JSONObject().fluentPut("id", 1));
        record.put("bizdate", "2026-11-30");
        record.put("checktype", "B");
        record.put("checkresult", "B");
        record.put("correcttype", correctType);
        record.put("trynum", tryNum);
        return record;
    }
}
