/*
 * The tests run validators over bei_transdetail records of detail-checks.json, and the import
 * validator over bei_betransdetail_imp records of detail-import.json. Record 1101 passes manual
 * match, rule match, receipt viewing and mark-refund alone. Record 1104 is refused by manual match
 * and rule match but accepted by cancel-match. Each test asserts the exact refusal text from
 * StartRunner.error for one id and that StartRunner.passed holds for another.
 */
package kd.tmc.bei.business.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

/** The checks on transaction details: refund marks, matching, receipts, rules and the import. */
class TransDetailChecksTest {
    private static final String DATA = "detail-checks.json";

    /**
     * Prefixes "validate.detail." so each test names only the validator class. The cancel-match
     * and import tests call StartRunner themselves: one validator sits in the recpaydetail
     * package, the other reads another entity and data file.
     */
    private static JSONObject validate(String validator, String... options) throws Exception {
        return StartRunner.run("validate", "validate.detail." + validator, "bei_transdetail", DATA, options);
    }

    @Test
    void markRenoteRefusesADetailAlreadyMarkedAndMoreThanOneDetail() throws Exception {
        JSONObject out = validate("TransDetailMarkRenoteTagValidator", "--op", "markrenote", "--ids", "1102");
        // 1102 is refused because it is already marked as a refund.
        assertEquals("当前所选流水已经标记为退票，不可重复标记。", StartRunner.error(out, 1102));
        assertTrue(StartRunner.passed(validate("TransDetailMarkRenoteTagValidator", "--op", "markrenote", "--ids", "1101"), 1101));
        // With two ids, both 1101 and 1102 get "select one detail to mark as refund". The count
        // rule applies to every selected id, even 1101, which passes when it is run alone.
        out = validate("TransDetailMarkRenoteTagValidator", "--op", "markrenote", "--ids", "1101,1102");
        assertEquals("请选择一笔流水进行退票标记。", StartRunner.error(out, 1101));
        assertEquals("请选择一笔流水进行退票标记。", StartRunner.error(out, 1102));
    }

    @Test
    void renoteConfirmNeedsThePaidBillRefunded() throws Exception {
        JSONObject out = validate("TransDetailRenoteValidator", "--ids", "1102,1103");
        // 1103 is refused because no refund source bill is found for it, so confirming the refund
        // fails. 1102, in the same batch, is accepted.
        assertEquals("您选择的退票流水找不到对应的退票源单，确认退票失败。", StartRunner.error(out, 1103));
        assertTrue(StartRunner.passed(out, 1102));
    }

    @Test
    void manualMatchRefusesAnAccountedDetail() throws Exception {
        JSONObject out = validate("TransDetailManualMatchValidator", "--ids", "1104");
        assertEquals("所选交易明细无需匹配业务单据或者已经通知认领。", StartRunner.error(out, 1104));
        assertTrue(StartRunner.passed(validate("TransDetailManualMatchValidator", "--ids", "1101"), 1101));
        // in a batch it passes and names the detail for the list instead
        out = validate("TransDetailManualMatchValidator", "--ids", "1101,1104");
        // The variable is compared as the whole JSON text. It maps the refused id 1104 to its
        // detail number TD-1104, and 1101 does not appear in it.
        assertEquals("{1104:\"TD-1104\"}", out.getJSONObject("result").getJSONObject("variables").getString("noMatchBillNo"));
    }

    @Test
    void viewReceiptNeedsAReceiptHeld() throws Exception {
        JSONObject out = validate("TransDetailViewReceiptValidator", "--ids", "1102");
        assertEquals("该交易明细没有对应的电子回单。", StartRunner.error(out, 1102));
        assertTrue(StartRunner.passed(validate("TransDetailViewReceiptValidator", "--ids", "1101"), 1101));
    }

    @Test
    void ruleMatchTakesOnlyUnconfirmedDetails() throws Exception {
        JSONObject out = validate("RecPayRuleMatchValidator", "--ids", "1101,1104");
        // The refusal says only details in "to be confirmed" status can be pre-matched. 1104 is
        // refused and 1101 passes in the same run.
        assertEquals("只有“待确认”状态的交易明细才能进行预匹配操作。", StartRunner.error(out, 1104));
        assertTrue(StartRunner.passed(out, 1101));
    }

    @Test
    void cancelMatchTakesOnlyMatchedAccountedDetails() throws Exception {
        JSONObject out = StartRunner.run("validate", "validate.recpaydetail.RecPayCancelMatchOpValidator", "bei_transdetail", DATA, "--ids", "1101,1104");
        // The outcome is the reverse of manual match. 1101 is refused as not yet accounted, so it
        // cannot be unmatched, while the accounted 1104 passes.
        assertEquals("交易明细编号：TD-1101未入账，不能取消匹配。", StartRunner.error(out, 1101));
        assertTrue(StartRunner.passed(out, 1104));
    }

    @Test
    void importSaveRefusesANewDetailWithAStoredSerialNumber() throws Exception {
        JSONObject out = StartRunner.run("validate", "validate.detail.DetailImportSaveValdator", "bei_betransdetail_imp",
                "detail-import.json", "--ids", "2002,2003", "--new");
        // The new record 2002 is refused because a stored record already has serial number D-1.
        // The new record 2003 passes.
        assertEquals("导入失败，已存在相同流水号“D-1”的记录。", StartRunner.error(out, 2002));
        assertTrue(StartRunner.passed(out, 2003));
    }
}
