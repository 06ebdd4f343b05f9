package kd.macc.faf.util;

import java.util.Locale;

/**
 * 分析模型工具
 */
public class AnalysisModelUtil {

    /**
     * 由数据表编码得到模型数据表的实体标识
     * @param tableNumber 数据表编码
     */
    public static String buildEntityNumber(String tableNumber) {
        return tableNumber.toLowerCase(Locale.ENGLISH);
    }

    /**
     * 由数据表编码得到模型明细表的实体标识（模型数据表实体标识加 _d）
     * @param tableNumber 数据表编码
     */
    public static String buildDetailEntityNumber(String tableNumber) {
        return buildEntityNumber(tableNumber) + "_d";
    }
}
