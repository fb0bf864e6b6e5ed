/*
 * Drives the scheduled downloads of bank details and receipts through the schedule operations, the
 * query task and the sync tasks. It counts what each run saves per account with perAccount. Most
 * tests read the shared scheduled-downloads.json. The queue test copies that file, turns one
 * parameter on, adds a request not yet started and runs the download operation on the copy. The
 * sync tests read bank-query.json, where account 11 downloads and account 12 comes back with
 * errors.
 */
package kd.tmc.bei.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.tmc.bei.business.StartRunner;
import kd.tmc.bei.example.Start;

class ScheduledDownloadsTest {
    /**
     * The runner takes this bare file name, while the queue test reads the same file from
     * src/test/resources/data.
     */
    private static final String DATA = "scheduled-downloads.json";

    @Test
    void detailDownloadOperationSavesEachAccountsDetailsWithoutAskingTheBankWhenNotToldTo() throws Exception {
        JSONObject out = StartRunner.run("op", "opservice.detail.DetailDownScheduleService", "bd_accountbanks", DATA,
                "--var", "schedule_cycle=3", "--var", "downloadFromBank=false");
        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        // Map equality compares entries, so the sorted counts match Map.of: 2 details for account
        // 11 and 1 for account 12.
        assertEquals(Map.of(11L, 2, 12L, 1), perAccount(out, "bei_transdetail"));
        assertNull(out.getJSONObject("changed").get("bank_query"));
    }

    @Test
    void queryTaskWritesARequestPerAccountAsksTheBankAndSavesTheDetails() throws Exception {
        JSONObject out = StartRunner.runTask("task.transdetail.QueryTransDetailTask", DATA,
                "accountid=[11,12]", "startdate=2026-11-28", "enddate=2026-11-30");
        JSONObject requests = out.getJSONObject("changed").getJSONObject("bei_queryrequest");
        assertEquals(2, requests.size());
        // Each of the two requests, one per account, ends at status "2".
        requests.values().forEach(r -> assertEquals("2", ((JSONObject) r).getString("status")));
        assertEquals(Map.of(11L, 2, 12L, 1), perAccount(out, "bei_transdetail"));
        // One bank query per account.
        assertEquals(2, out.getJSONObject("changed").getJSONObject("bank_query").size());
    }

    @Test
    void queueTaskWritesRequestsReplacesOneNotStartedAndKeepsAMessageEach() throws Exception {
        // OrderedField keeps each object's keys in the file's order when the copy is written back.
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/data", DATA)),
                StandardCharsets.UTF_8), Feature.OrderedField);
        // Turns on parameter bei012 of the bei app; with it on, this run writes requests and queue
        // messages instead of details.
        data.put("$params", JSON.parseObject("{\"bei\": {\"bei012\": true}}"));
        // Request 901 is at status "0" for account 11 and currency 1, tied to a transdetail query
        // task; it is the one this run replaces.
        data.put("bei_queryrequest", JSON.parseArray("[{\"id\": 901, \"accountbank\": [{\"fbasedataid\": {\"id\": 11}}], \"currency\": {\"id\": 1},"
                + " \"status\": \"0\", \"requestid\": 9901, \"task\": {\"id\": 900, \"$entity\": \"bei_querytask\", \"querytype\": \"transdetail\"}}]"));
        // The copy goes under target/test-data with a fresh temp name, so the shared data file is
        // never changed.
        Path file = Files.createTempFile(Files.createDirectories(Paths.get("target", "test-data")), "mq", ".json");
        Files.write(file, data.toJSONString().getBytes(StandardCharsets.UTF_8));
        // Start.run is given the full path of the copy rather than a bare data-file name.
        JSONObject out = Start.run("op", "opservice.detail.DetailDownScheduleService", "bd_accountbanks", file.toString(),
                "--var", "schedule_cycle=3");
        JSONObject requests = out.getJSONObject("changed").getJSONObject("bei_queryrequest");
        // The replaced request 901 ends at status "3". It is then removed so that the remaining
        // checks see only the newly written requests.
        assertEquals("3", requests.getJSONObject("901").getString("status"));
        requests.remove("901");
        assertEquals(2, requests.size());
        // The two new requests stay at status "0".
        requests.values().forEach(r -> assertEquals("0", ((JSONObject) r).getString("status")));
        JSONObject messages = out.getJSONObject("changed").getJSONObject("mq_message");
        assertEquals(2, messages.size());
        // One message per new request, all on queue kd.tmc.bei.detail.
        messages.values().forEach(m -> assertEquals("kd.tmc.bei.detail", ((JSONObject) m).getString("queue")));
        // the queue has no consumer in this module: the details wait for it
        assertNull(out.getJSONObject("changed").get("bei_transdetail"));
    }

    @Test
    void receiptDownloadOperationSavesEachAccountsReceipts() throws Exception {
        JSONObject out = StartRunner.run("op", "opservice.elec.ReceiptDownScheduleService", "bd_accountbanks", DATA,
                "--var", "startdate=2026-11-28", "--var", "enddate=2026-11-30");
        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        assertEquals(Map.of(11L, 2, 12L, 1), perAccount(out, "bei_elecreceipt"));
    }

    @Test
    void syncTasksDownloadTheHeldAccountAndLeaveTheOthersErrorOnTheirResult() throws Exception {
        JSONObject out = StartRunner.run("call", "opservice.detail.SyncTransDetailTask", "run", "bank-query.json",
                "--with", "\"2026-11-01\"", "\"2026-11-10\"", "{}", "@bd_accountbanks:11,12", "false");
        // Three details are saved, all for account 11.
        assertEquals(Map.of(11L, 3), perAccount(out, "bei_transdetail_cas"));
        // Result row 2 holds account 12's error, which must equal the bank's refusal text for that
        // account number.
        JSONObject result = out.getJSONArray("result").getJSONObject(2);
        assertEquals("银行不存在该账户：6222000077", result.getJSONArray("errors").getJSONObject(0).getString("message"));
        // the failed currency is queued to be downloaded again later
        assertTrue(out.getJSONObject("changed").getJSONObject("app_call").values().stream().map(c -> (JSONObject) c)
                .anyMatch(c -> "TransDetailAsyncService.asyncExecute".equals(c.getString("entity")) && c.getString("params").startsWith("[[\"12\",")));
        out = StartRunner.run("call", "opservice.detail.SyncReceiptTask", "run", "bank-query.json",
                "--with", "\"2026-11-01\"", "\"2026-11-10\"", "{}", "@bd_accountbanks:11,12");
        // For receipts, the error in result row 2 names account 12 by its pk.
        assertEquals(12L, out.getJSONArray("result").getJSONObject(2).getJSONArray("errors").getJSONObject(0).getLongValue("pk"));
    }

    /** The number of records of the entity the run added, by account. */
    private static Map<Long, Integer> perAccount(JSONObject out, String entity) {
        // A TreeMap keeps accounts in order; equality with Map.of still holds because Map equality
        // compares entries.
        Map<Long, Integer> counts = new TreeMap<>();
        out.getJSONObject("changed").getJSONObject(entity).values()
                .forEach(r -> counts.merge(((JSONObject) r).getLongValue("accountbank"), 1, Integer::sum));
        return counts;
    }
}
