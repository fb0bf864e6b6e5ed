/*
 * Runs the detail-to-bill conversion plugin on its fixture and checks that payment bill 501 takes
 * its pay flag and its first entry's sub-account from the transaction detail; fastjson's
 * getLongValue returns 0 for a missing field, so an unset value fails the equality.
 */
package kd.tmc.bei.business.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;
import kd.tmc.bei.example.Start;

class TransDetail2BillConvertPluginTest {

    @Test
    void payFlagAndFirstEntrySubAccountComeFromTheDetail() throws Exception {
        JSONObject out = Start.run("convert", "convert.TransDetail2BillConvertPlugin", "src/test/resources/data/convert-transdetail.json");
        JSONObject bill = StartRunner.changed(out, "cas_paybill", 501);
        assertEquals(63L, bill.getLongValue("payflag"));
        assertEquals(72L, bill.getJSONArray("entrys").getJSONObject(0).getLongValue("subacct"));
    }
}
