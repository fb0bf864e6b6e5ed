package kd.tmc.bei.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

class AutoMatchServiceImplTest {

    @Test
    void matchGivesTheBillsBankJournalTheDetailsBankCheckFlag() throws Exception {
        String param = "[{\"sourceEntity\":\"bei_intelrec\",\"transDetailId\":1301,\"recedBillType\":\"cas_recbill\","
                + "\"recedBillNumber\":\"REC-2301\",\"recedBillId\":2301,\"amount\":120.00,"
                + "\"bankCheckFlag\":\"BCF-1301\",\"thisOpnumber\":\"OP-1\",\"direction\":\"rec\"}]";
        JSONObject out = StartRunner.run("call", "service.factory.impl.AutoMatchServiceImpl", "execute", "automatch-service.json",
                param, "\"handmatch\"", "{}", "true", "[]");
        assertEquals("BCF-1301", StartRunner.changed(out, "cas_bankjournal", 4301).getString("bankcheckflag"));
    }
}
