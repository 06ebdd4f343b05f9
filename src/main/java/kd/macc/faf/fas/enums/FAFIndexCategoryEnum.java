/*
 * Maps the category code stored on an index to one of two constants. getEnum scans values() and
 * returns null for an unknown code instead of throwing.
 */
package kd.macc.faf.fas.enums;

/**
 * 财务分析指标类别，编码与指标（pa_fasindex）的 category 字段一致
 */
public enum FAFIndexCategoryEnum {
    /**
     * 基础指标：取分析模型数据表中某个度量按维度条件汇总的值
     */
    BASE("1"),
    /**
     * 复合指标：按公式对其他指标的值进行四则运算
     */
    COMPOSITE("2");

    private final String code;

    FAFIndexCategoryEnum(String code) {
        this.code = code;
    }

    /**
     * 指标类别编码
     */
    public String getCode() {
        return code;
    }

    /**
     * 按编码取指标类别
     * @param code 指标类别编码
     * @return 指标类别，编码无效时为null
     */
    public static FAFIndexCategoryEnum getEnum(String code) {
        for (FAFIndexCategoryEnum value : values()) {
            // The stored code is never null, so a null argument simply matches nothing.
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
