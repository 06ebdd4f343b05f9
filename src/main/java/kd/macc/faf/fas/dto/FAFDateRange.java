/*
 * Holds an inclusive date range whose two ends are cut to midnight, built from Date values or
 * parsed from "yyyy-MM-dd,yyyy-MM-dd" text, and turns it back into that stored text or a display
 * text joined by " ~ ". Parsing runs from parse(String), which splits on the comma, to
 * parse(Object, Object), and then to the constructor, which truncates both ends through dayOf.
 * Malformed input gives null instead of an exception. getEndDateExclusive supplies the next
 * midnight so that callers can filter with "less than".
 */
package kd.macc.faf.fas.dto;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 日期范围：日期维度按“介于”比较时的开始日期与结束日期（均含当天）
 */
public class FAFDateRange implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 日期范围文本中日期的格式
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    private static final String SEPARATOR = ",";
    private static final String SHOW_SEPARATOR = " ~ ";

    private final Date beginDate;
    private final Date endDate;

    /**
     * @param beginDate 开始日期
     * @param endDate 结束日期
     */
    public FAFDateRange(Date beginDate, Date endDate) {
        // Truncation makes 10:30 on a day and 00:00 on the same day equal, so range bounds compare
        // by day only; a null argument stays null.
        this.beginDate = dayOf(beginDate);
        this.endDate = dayOf(endDate);
    }

    /**
     * 解析日期范围文本“开始日期,结束日期”（yyyy-MM-dd）
     * @param dateRange 日期范围文本
     * @return 日期范围，文本为空或格式不对时为null
     */
    public static FAFDateRange parse(String dateRange) {
        if (StringUtils.isBlank(dateRange)) {
            return null;
        }
        // The text must hold exactly one comma: "a,b,c" gives three parts and null. "a," gives one
        // part and null, because String.split drops trailing empty strings.
        String[] dates = dateRange.split(SEPARATOR);
        if (dates.length != 2) {
            return null;
        }
        return parse(dates[0], dates[1]);
    }

    /**
     * 由开始日期、结束日期文本（yyyy-MM-dd）构造日期范围
     * @param begin 开始日期文本
     * @param end 结束日期文本
     * @return 日期范围，文本为空或格式不对时为null
     */
    public static FAFDateRange parse(Object begin, Object end) {
        if (begin == null || end == null) {
            return null;
        }
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
        // must not be shared between threads.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        // With non-lenient parsing, values such as month 13 or day 32 raise ParseException and
        // give null instead of rolling over into a later date.
        format.setLenient(false);
        try {
            // Trimming lets text with spaces around the comma, such as "a , b", parse the same as
            // "a,b".
            return new FAFDateRange(format.parse(begin.toString().trim()), format.parse(end.toString().trim()));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 开始日期（当天零点）
     */
    public Date getBeginDate() {
        return beginDate;
    }

    /**
     * 结束日期（当天零点）
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * 结束日期的下一天零点，按“小于”比较即包含结束日期当天
     */
    public Date getEndDateExclusive() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        // Adding one calendar day turns the end's 00:00 into the next day's 00:00, so a "< this"
        // filter covers the whole end day up to 23:59:59.999.
        calendar.add(Calendar.DATE, 1);
        return calendar.getTime();
    }

    /**
     * 日期范围文本“开始日期,结束日期”，保存在维度设置的值ID中
     */
    public String getDateRange() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        return format.format(beginDate) + SEPARATOR + format.format(endDate);
    }

    /**
     * 日期范围的显示文本“开始日期 ~ 结束日期”
     */
    public String getShowText() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        return format.format(beginDate) + SHOW_SEPARATOR + format.format(endDate);
    }

    /**
     * The Calendar uses the JVM default time zone, so "midnight" means local midnight there.
     */
    private static Date dayOf(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    @Override
    public String toString() {
        return getDateRange();
    }
}
