// Stand-in for the base library's date utilities.
package kd.tmc.fbp.common.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemStore;

public class DateUtils {
    public static final String FORMAT_YMD = "yyyy-MM-dd";
    public static final String FORMAT_YMDHMS = "yyyy-MM-dd HH:mm:ss";

    public static Date getCurrentDate() {
        return truncateDate(getCurrentTime());
    }

    /** The host's clock: the data file's "$context" "now" where it gives one, else the machine's. */
    public static Timestamp getCurrentTime() {
        Object context = MemStore.get().section("context");
        if (context instanceof JSONObject && ((JSONObject) context).get("now") != null) {
            return new Timestamp(DynamicObject.toDate(((JSONObject) context).get("now")).getTime());
        }
        return new Timestamp(System.currentTimeMillis());
    }

    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The day's start (00:00:00) when begin is true, else its end (23:59:59). */
    public static Date getDataFormat(Date date, boolean begin) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(truncateDate(date));
        if (!begin) {
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
        }
        return c.getTime();
    }

    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    public static Date getNextDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date getLastDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, -days);
    }

    public static Date getLastMonth(Date date, int months) {
        return add(date, Calendar.MONTH, -months);
    }

    public static int getDiffDays(Date begin, Date end) {
        return (int) ((truncateDate(end).getTime() - truncateDate(begin).getTime()) / 86400000L);
    }

    public static long getDiffHours(Date begin, Date end) {
        return (end.getTime() - begin.getTime()) / 3600000L;
    }

    public static long getDiffMinute(Date begin, Date end) {
        return (end.getTime() - begin.getTime()) / 60000L;
    }

    public static boolean isSameDay(Date a, Date b) {
        return a != null && b != null && truncateDate(a).equals(truncateDate(b));
    }

    public static int getYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR);
    }

    public static int getMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.MONTH) + 1;
    }

    public static Date getFirstDateOfAnyMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(truncateDate(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /** The first day of the month that is the given number of months after the date's. */
    public static Date getFirstDateOfAnyMonth(Date date, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(getFirstDateOfAnyMonth(date));
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    /** The last day of the month that is the given number of months after the date's. */
    public static Date getLastDateOfAnyMonth(Date date, int months) {
        return getLastDateOfAnyMonth(getFirstDateOfAnyMonth(date, months));
    }

    public static Date getLastDateOfAnyMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(truncateDate(date));
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }
}
