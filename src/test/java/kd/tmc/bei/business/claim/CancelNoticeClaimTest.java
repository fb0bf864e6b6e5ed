/*
 * Checks the cancel-notice-claim operation on bei_intelrec and bei_intelpay details from
 * claim-cancel.json. For a waiting notice, the claim centre bill is deleted, the detail's notice
 * number is cleared and a message goes to the receivers. Details without an open claim bill, or
 * not in waiting state, are refused.
 */
package kd.tmc.bei.business.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

class CancelNoticeClaimTest {

    @Test
    void waitingNoticeIsDeletedAndClaimedOnesAreRefused() throws Exception {
        JSONObject out = StartRunner.run("op", "opservice.claim.CancelNoticeClaimService", "bei_intelrec", "claim-cancel.json",
                "--ids", "1001,1002,1003");
        JSONObject changed = out.getJSONObject("changed");
        assertTrue(changed.getJSONObject("cas_claimcenterbill").containsKey("701"));
        // A deleted record shows in changed as its id with a null value, so containsKey is true
        // while get returns null.
        assertNull(changed.getJSONObject("cas_claimcenterbill").get("701"));
        assertEquals(1, changed.getJSONObject("cas_claimcenterbill").size());
        assertEquals("", StartRunner.changed(out, "bei_transdetail_cas", 1001).getString("claimnoticebillno"));
        JSONObject msg = changed.getJSONObject("msg_message").values().stream().map(m -> (JSONObject) m).findFirst().get();
        // The title counts the receipts and shows the amount with the ¥ sign, a thousands
        // separator and two decimals.
        assertEquals("1笔收款（金额：¥1,500.00）已取消通知认领。", msg.getString("title"));
        assertEquals(201L, msg.getJSONArray("receivers").getJSONObject(0).getLongValue("user"));

        assertTrue(StartRunner.error(out, 1002).contains("不存在未处理的认领单"));
        assertTrue(StartRunner.error(out, 1003).contains("“待认领”状态"));

        // a payment's notice: its payment amount in the message
        out = StartRunner.run("op", "opservice.claim.CancelNoticeClaimService", "bei_intelpay", "claim-cancel.json", "--ids", "1004");
        assertNull(out.getJSONObject("changed").getJSONObject("cas_claimcenterbill").get("704"));
        msg = out.getJSONObject("changed").getJSONObject("msg_message").values().stream().map(m -> (JSONObject) m).findFirst().get();
        assertEquals("1笔付款（金额：¥80.00）已取消通知认领。", msg.getString("title"));
    }
}
