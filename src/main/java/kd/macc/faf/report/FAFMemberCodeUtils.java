package kd.macc.faf.report;

import kd.macc.faf.util.CalculateUtils;

/**
 * 维度成员编码工具：报表定义中列维度成员的编码形式与公式项的转换一致，
 * 可由 CalculateUtils.restoreFormulaItem 还原
 */
public class FAFMemberCodeUtils {

    /**
     * 转换成员编码（或名称），使其只含字母、数字、下划线
     * @param code 成员编码或名称
     * @return 转换后的编码，为null时为空
     */
    public static String encode(String code) {
        return CalculateUtils.formulaItemFormat(code);
    }
}
