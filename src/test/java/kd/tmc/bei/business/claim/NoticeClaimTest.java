/*
 * Runs the notice-claim operation with NoticeClaimValidator over the bei_transdetail records of
 * claim-notice.json and checks each outcome. A matched receipt gets a claim centre bill, a message
 * to its receivers and a flow-confirm log. Confirmed, already noticed or receiverless details are
 * refused.
 */
package kd.tmc.bei.business.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

class NoticeClaimTest {

    /**
     * Both tests make this same run without --ids, and each asserts a different part of its
     * output.
     */
    private static JSONObject notice() throws Exception {
        return StartRunner.run("op", "opservice.detail.NoticeClaimService", "bei_transdetail", "claim-notice.json",
                "--validators", "validate.detail.NoticeClaimValidator");
    }

    /**
     * Fails unless the run changed exactly one record of entity, then returns that record.
     */
    private static JSONObject only(JSONObject out, String entity) {
        JSONObject records = out.getJSONObject("changed").getJSONObject(entity);
        assertEquals(1, records.size());
        return records.getJSONObject(records.keySet().iterator().next());
    }

    @Test
    void matchedReceiptIsPushedToClaimCentreNoticedAndLogged() throws Exception {
        JSONObject out = notice();
        assertEquals("[1001]", out.getJSONObject("result").getJSONArray("successPkIds").toString());
        JSONObject bill = only(out, "cas_claimcenterbill");
        assertEquals("1001", bill.getString("sourceid"));
        assertEquals("1", bill.getString("claimstatus"));
        // The claim centre bill number CN-0002 is also written back to the detail as
        // claimnoticebillno.
        assertEquals("CN-0002", bill.getString("billno"));
        assertEquals("CN-0002", StartRunner.changed(out, "bei_transdetail", 1001).getString("claimnoticebillno"));
        assertEquals("Acme receipts", StartRunner.changed(out, "bei_transdetail", 1001).getString("rulename"));

        JSONObject msg = only(out, "msg_message");
        assertEquals("1笔款项需要认领，请尽快处理", msg.getString("title"));
        assertTrue(msg.getString("content").contains("收款金额：¥1,500.00"));
        JSONArray receivers = msg.getJSONArray("receivers");
        // Receivers are sorted before comparing, so their order in the message does not matter.
        assertEquals(List.of(201L, 203L), receivers.stream().map(r -> ((JSONObject) r).getLong("user")).sorted().toList());

        JSONObject log = only(out, "cas_flowconfirmlog");
        assertEquals("noticeclaim", log.getString("optype"));
        JSONArray entries = log.getJSONArray("entryentity");
        assertEquals(1001L, entries.getJSONObject(0).getLongValue("bizbillid"));
        // The log's first entry points at detail 1001 and its second at the new claim centre bill.
        assertEquals(bill.getLongValue("id"), entries.getJSONObject(1).getLongValue("bizbillid"));

        assertTrue(StartRunner.error(out, 1002).contains("无法按方案通知认领"));
    }

    @Test
    void confirmedNoticedOrReceiverlessDetailsAreRefused() throws Exception {
        JSONObject out = notice();
        assertEquals("已确认的数据不能通知认领。", StartRunner.error(out, 1003));
        assertEquals("已被通知认领数据不能重复通知认领。", StartRunner.error(out, 1004));
        assertTrue(StartRunner.error(out, 1005).contains("不存在可用状态的用户"));
        // The missing-user error also keeps 1005 out of successPkIds.
        assertFalse(StartRunner.passed(out, 1005));
    }
}
