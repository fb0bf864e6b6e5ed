/*
 * Turns an amount into Base64 text of its plain decimal string, and turns that text back into an
 * amount.
 */
package kd.tmc.bei.common.helper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 代发明细金额的加密存储：金额文本经 Base64 编码后保存在 e_encryptamount
 */
public class AmountHelper {

    public static String encodeAmount(BigDecimal amount) {
        if (amount == null) {
            return "";
        }
        // Trailing zeros are stripped and plain notation is used, so 100.50 and 100.5 encode the
        // same, and 1E+2 is stored as the text 100.
        return Base64.getEncoder().encodeToString(amount.stripTrailingZeros().toPlainString().getBytes(StandardCharsets.UTF_8));
    }

    public static BigDecimal decodeAmount(String encryptAmount) {
        // Null or blank text decodes to zero, the counterpart of encoding a null amount as an
        // empty string.
        if (encryptAmount == null || encryptAmount.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(new String(Base64.getDecoder().decode(encryptAmount.trim()), StandardCharsets.UTF_8));
    }
}
