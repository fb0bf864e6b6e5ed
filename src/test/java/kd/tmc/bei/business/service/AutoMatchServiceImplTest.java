package kd.tmc.bei.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.MemStore;
import kd.tmc.bei.business.StartRunner;

class AutoMatchServiceImplTest {

    private static final String SERVICE = "service.factory.impl.AutoMatchServiceImpl";

    private static String param(long detailId, long billId, String amount, String flag) {
        return "[{\"sourceEntity\":\"bei_intelrec\",\"transDetailId\":" + detailId + ",\"recedBillType\":\"cas_recbill\","
                + "\"recedBillNumber\":\"REC-" + billId + "\",\"recedBillId\":" + billId + ",\"amount\":" + amount
                + ",\"bankCheckFlag\":\"" + flag + "\",\"thisOpnumber\":\"OP-1\",\"direction\":\"rec\"}]";
    }

    @Test
    void matchRunsAndIsUndone() throws Exception {
        JSONObject out = StartRunner.run("call", SERVICE, "execute", "automatch-service.json",
                param(1301, 2301, "120.00", "BCF-1301"), "\"5\"", "{\"1301\":\"By hand\"}", "true", "[]");
        JSONObject detail = StartRunner.changed(out, "bei_transdetail_cas", 1301);
        assertEquals("1", detail.getString("receredtype"));
        assertEquals("By hand", detail.getString("rulename"));
        assertEquals("2", StartRunner.changed(out, "cas_recbill", 2301).getString("matchflag"));
        assertEquals("BCF-1301", StartRunner.changed(out, "cas_bankjournal", 4301).getString("bankcheckflag"));

        out = StartRunner.run("call", SERVICE, "cancel", "automatch-service.json", param(1311, 2311, "75.00", "BCF-1311"), "true");
        detail = StartRunner.changed(out, "bei_transdetail_cas", 1311);
        assertEquals("0", detail.getString("receredtype"));
        assertTrue(detail.getJSONArray("recedbillentry").isEmpty());
        JSONObject bill = StartRunner.changed(out, "cas_recbill", 2311);
        assertEquals("0", bill.getString("matchflag"));
        assertEquals(0, bill.getBigDecimal("unmatchamountrec").compareTo(new java.math.BigDecimal("75")));
        assertTrue(bill.getJSONArray("bankcheckentity").isEmpty());
    }

    @Test
    void failingBillBranchRollsTheDetailBack() {
        assertThrows(Exception.class, () -> StartRunner.run("call", SERVICE, "execute", "automatch-service.json",
                param(1301, 2399, "120.00", "BCF-1301"), "\"2\"", "{}", "true", "[]"));
        assertEquals("0", MemStore.get().find("bei_transdetail_cas", 1301L).getString("receredtype"));
        assertTrue(MemStore.get().find("bei_transdetail_cas", 1301L).getDynamicObjectCollection("recedbillentry").isEmpty());
    }
}
