package kd.macc.faf.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 数据日期格式化工具
 */
public class IDataDateUtil {

    /**
     * 把日期转为 yyyy-MM-dd 格式的文本
     * @param date 日期
     * @return 日期文本，date 为null时为null
     */
    public static String dateToString(Date date) {
        return dateToString(date, "yyyy-MM-dd");
    }

    /**
     * 按格式把日期转为文本
     * @param date 日期
     * @param pattern 格式，如 yyyy-MM-dd HH:mm:ss
     * @return 日期文本，date 为null时为null
     */
    public static String dateToString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
