package kd.macc.faf.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    /**
     * 取日期当天的开始或结束时刻
     * @param date 日期
     * @param isBegin true 为当天 00:00:00.000，false 为当天 23:59:59.999
     * @return 处理后的日期，date 为null时为null
     */
    public static Date getDataFormat(Date date, boolean isBegin) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, isBegin ? 0 : 23);
        calendar.set(Calendar.MINUTE, isBegin ? 0 : 59);
        calendar.set(Calendar.SECOND, isBegin ? 0 : 59);
        calendar.set(Calendar.MILLISECOND, isBegin ? 0 : 999);
        return calendar.getTime();
    }

    /**
     * 取日期之后（或之前）若干天的同一时刻
     * @param date 日期
     * @param days 天数，负数为之前
     * @return 处理后的日期，date 为null时为null
     */
    public static Date getNextDay(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
