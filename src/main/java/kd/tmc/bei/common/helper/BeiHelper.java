/*
 * Shared utilities for bank-link features: display formatting of amounts, error-level operation
 * messages, a test for bank-downloaded receipt files, and reading receipt files from a URL into
 * bytes.
 */
package kd.tmc.bei.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.tmc.bei.common.enums.DataSourceEnum;

/**
 * 银企通用助手：金额格式化、操作错误信息、电子回单文件
 */
public class BeiHelper {

    /**
     * 金额按千分位和指定小数位格式化，如 12345.6 -> 12,345.60；空金额按 0
     */
    public static String formatDecimal(BigDecimal amount, int scale) {
        // Builds a pattern such as #,##0.00 for scale 2; a scale of 0 or less gives #,##0 with no
        // decimal point.
        StringBuilder pattern = new StringBuilder("#,##0");
        if (scale > 0) {
            pattern.append('.');
            for (int i = 0; i < scale; i++) {
                pattern.append('0');
            }
        }
        // Rounds half up before formatting instead of relying on DecimalFormat's half-even
        // default, so 2.345 with scale 2 gives 2.35.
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

    /**
     * 电子回单是银行下载的回单文件（其金额、对方信息取自匹配的交易明细）
     */
    public static boolean isReceiptFileFromBank(DynamicObject receipt) {
        // A receipt generated by schedule, or one without the file flag set, gives false.
        return receipt.getBoolean("fileflag") && DataSourceEnum.FROMBANK.getValue().equals(receipt.getString("datasource"));
    }

    /**
     * 读取回单文件的内容
     * @param url 文件地址
     * @param type "old" 文件服务中的回单文件，"new" 新打印引擎的打印文件，均按地址读取
     */
    public static byte[] getPdfPutStream(String url, String type) throws IOException {
        // The whole file is held in memory, the stream is closed by try-with-resources, and any
        // read failure propagates as IOException.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * 读取回单PDF文件的内容加入列表
     */
    public static void getPdfPutStream(String url, List<byte[]> resList) throws IOException {
        // Each call reads with type "old" and appends exactly one byte array to the list.
        resList.add(getPdfPutStream(url, "old"));
    }
}
