package kd.macc.faf.algo;

import java.math.BigDecimal;

import kd.bos.algo.Row;

/**
 * 数据集工具
 */
public class FAFAlgoUtil {

    /**
     * 取行中的数值字段，为空时取0
     * @param row 数据行
     * @param field 字段名
     * @return 字段值，为空时为 BigDecimal.ZERO
     */
    public static BigDecimal safeGet(Row row, String field) {
        BigDecimal value = row.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }
}
