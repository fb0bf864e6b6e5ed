// Stand-in for the base library's date parsing of bank texts (yyyyMMdd, yyyyMMddHHmmss, yyyy-MM-dd[ HH:mm:ss]).
package kd.tmc.fbp.common.helper;

import java.util.Date;

import kd.tmc.fbp.common.util.DateUtils;

public class DateFormatUtil {
    public static Date FormatDate(String text) {
        String t = text.trim();
        if (t.matches("\\d{14}")) {
            return DateUtils.stringToDate(t, "yyyyMMddHHmmss");
        }
        if (t.matches("\\d{8}")) {
            return DateUtils.stringToDate(t, "yyyyMMdd");
        }
        if (t.length() > 10) {
            return DateUtils.stringToDate(t, DateUtils.FORMAT_YMDHMS);
        }
        return DateUtils.stringToDate(t, DateUtils.FORMAT_YMD);
    }
}
