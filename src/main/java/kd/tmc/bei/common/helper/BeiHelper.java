package kd.tmc.bei.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 银企通用助手：金额格式化、操作错误信息
 */
public class BeiHelper {

    /**
     * 金额按千分位和指定小数位格式化，如 12345.6 -> 12,345.60；空金额按 0
     */
    public static String formatDecimal(BigDecimal amount, int scale) {
        StringBuilder pattern = new StringBuilder("#,##0");
        if (scale > 0) {
            pattern.append('.');
            for (int i = 0; i < scale; i++) {
                pattern.append('0');
            }
        }
        BigDecimal value = amount == null ? BigDecimal.ZERO : amount.setScale(scale, RoundingMode.HALF_UP);
        return new DecimalFormat(pattern.toString()).format(value);
    }

    /**
     * 生成一条错误级别的操作信息
     */
    public static OperateErrorInfo getOperateErrorInfo(Object pkValue, String message, String title) {
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setLevel(ErrorLevel.Error);
        errorInfo.setPkValue(pkValue);
        errorInfo.setMessage(message);
        errorInfo.setTitle(title);
        return errorInfo;
    }
}
