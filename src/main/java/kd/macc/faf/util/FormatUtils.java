package kd.macc.faf.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * 数值格式化工具
 */
public class FormatUtils {

    /**
     * 按精度格式化数值：千分位分隔，四舍五入保留 precision 位小数
     * @param precision 小数位数
     * @param value 数值
     * @return 格式化后的文本，value 为null时为null
     */
    public static String formatNumber(int precision, BigDecimal value) {
        if (value == null) {
            return null;
        }
        StringBuilder pattern = new StringBuilder("#,##0");
        for (int i = 0; i < precision; i++) {
            pattern.append(i == 0 ? ".0" : "0");
        }
        return new DecimalFormat(pattern.toString()).format(value.setScale(precision, RoundingMode.HALF_UP));
    }

    /**
     * 为用户按精度格式化数值，格式同 {@link #formatNumber(int, BigDecimal)}
     * @param userId 用户ID
     * @param precision 小数位数
     * @param value 数值
     * @return 格式化后的文本，value 为null时为null
     */
    public static String formatNumber(long userId, int precision, BigDecimal value) {
        return formatNumber(precision, value);
    }
}
