/*
 * Runs the receipt import validator, the receipt delete operation and the detail's receipt view
 * over receipts.json. The import check refuses a row whose account is not held. On the next step
 * it only warns of a receipt number already held, so that row still passes. The view returns the
 * matched receipt ids joined by semicolons.
 */
package kd.tmc.bei.business.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

/** Electronic receipts: the import check, the delete operation and the receipts of a detail. */
class ReceiptJobsTest {
    private static final String DATA = "receipts.json";

    @Test
    void importRefusesAFileOnAnUnknownAccount() throws Exception {
        JSONObject out = StartRunner.run("validate", "validate.elec.ElecReceiptImportValidator", "bei_elecreceipt_imp", DATA);
        // The message names row 1 and its unknown account number; row 7002 passes.
        assertEquals("第1行 账号【6222999999】在银行账户中不存在，请先维护银行账户。", StartRunner.error(out, 7001));
        assertTrue(StartRunner.passed(out, 7002));
    }

    @Test
    void importOnNextOnlyWarnsOfAReceiptHeldAlready() throws Exception {
        // Operation next, limited to receipt 7003.
        JSONObject out = StartRunner.run("validate", "validate.elec.ElecReceiptImportValidator", "bei_elecreceipt_imp", DATA, "--op", "next", "--ids", "7003");
        assertEquals("第1行 存在疑似重复数据，电子回单号【R-1】，请确认回单文件是否已经导入。", StartRunner.error(out, 7003));
        // An error message together with a pass means the message is only a warning.
        assertTrue(StartRunner.passed(out, 7003));
    }

    @Test
    void deleteRemovesTheReceipt() throws Exception {
        JSONObject out = StartRunner.run("op", "opservice.elec.ReceiptDeleteService", "bei_elecreceipt", DATA, "--op", "delete", "--ids", "6003");
        assertTrue(StartRunner.passed(out, 6003));
        // The deleted receipt still appears as a key among the changed records.
        assertTrue(out.getJSONObject("changed").getJSONObject("bei_elecreceipt").containsKey("6003"));
        // Its record reads as null, which is how a deleted record shows.
        assertNull(StartRunner.changed(out, "bei_elecreceipt", 6003));
    }

    @Test
    void detailReceiptGivesTheReceiptsMatchedToTheDetail() throws Exception {
        JSONObject out = StartRunner.run("op", "opservice.detail.TransDetailReceiptService", "bei_transdetail", DATA, "--op", "viewreceipt");
        // Ids 6001 and 6002 are joined by ";" in that order.
        assertEquals("6001;6002", out.getJSONObject("result").getString("message"));
    }
}
