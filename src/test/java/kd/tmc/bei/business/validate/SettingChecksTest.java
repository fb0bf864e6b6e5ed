/*
 * Each test runs one validator through StartRunner over records of settings.json picked by --ids.
 * It then asserts the exact refusal text for one record and that StartRunner.passed holds for the
 * other, so a single run shows both sides of the check.
 */
package kd.tmc.bei.business.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.StartRunner;

/** The checks on settings: cross-border transaction types and account favourites. */
class SettingChecksTest {
    private static final String DATA = "settings.json";

    @Test
    void enableRefusesATypeNamedAsAnEnabledOne() throws Exception {
        JSONObject out = StartRunner.run("validate", "validate.crosstrantype.CrossTranTypeEnableValidator", "bei_crosstrantype", DATA, "--ids", "3002,3003");
        assertEquals("启用失败，存在相同名称和银行类别的跨境交易类型。", StartRunner.error(out, 3002));
        assertTrue(StartRunner.passed(out, 3003));
    }

    @Test
    void favouriteSaveRefusesASecondOneOfAnAccountAndCurrency() throws Exception {
        // Run with --new. Record 4002 must get "the favourite already exists", while 4003 in the
        // same batch is accepted, so the refusal is decided record by record.
        JSONObject out = StartRunner.run("validate", "validate.online.FavoriteSaveValidator", "bei_account_favorite", DATA, "--ids", "4002,4003", "--new");
        assertEquals("收藏已存在。", StartRunner.error(out, 4002));
        assertTrue(StartRunner.passed(out, 4003));
    }
}
