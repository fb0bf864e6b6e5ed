package kd.tmc.bei.business.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

class ClaimWriteBackTest {

    @Test
    void auditedClaimWritesItsRuleNameBackToTheDetail() throws Exception {
        JSONObject out = StartRunner.run("op", "kd.tmc.cas.opplugin.ClaimBillAuditService", "cas_claimbill", "claim-writeback.json");
        JSONObject detail = StartRunner.changed(out, "bei_transdetail", 1001);
        assertEquals("Acme deposits", detail.getString("rulename"));
        assertEquals("CN-1", detail.getString("claimnoticebillno"));
    }
}
