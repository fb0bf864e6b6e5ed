/*
 * Runs transDetailAndBillUpdata on bill-flow-flag.json with no arguments and checks two things:
 * receipt bill 901, paid by its own org, takes that org's flow parameter value 1, and bill 902 is
 * left unwritten.
 */
package kd.tmc.bei.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

class TransDetailUpdataTest {

    @Test
    void aReceiptWhosePayerIsItsOwnOrgTakesTheOrgsFlowParameter() throws Exception {
        JSONObject out = StartRunner.run("call", "helper.TransDetailUpdataHelper", "transDetailAndBillUpdata", "bill-flow-flag.json");
        assertEquals("1", StartRunner.changed(out, "cas_recbill", 901).getString("relateotherflow"));
        // paid by another org: not a transfer between the group's own accounts
        assertNull(StartRunner.changed(out, "cas_recbill", 902));
    }
}
