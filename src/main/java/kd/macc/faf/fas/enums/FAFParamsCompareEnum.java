/*
 * Maps the compare-type code of a dimension setting to one of three constants; getEnum returns
 * null for a null or unknown code.
 */
package kd.macc.faf.fas.enums;

/**
 * 指标维度参数的比较方式，编码与维度设置分录的 comparetype 字段一致
 */
public enum FAFParamsCompareEnum {
    /**
     * 包含：维度值在所选值之中
     */
    COMPARE_IN_0("0"),
    /**
     * 介于：日期维度的值在所选日期范围之内
     */
    COMPARE_DATE_BETWEEN_AND_1("1"),
    /**
     * 匹配变量：维度值为系统变量（如当前组织）的值
     */
    COMPARE_MATCHING_A("A");

    private final String code;

    FAFParamsCompareEnum(String code) {
        this.code = code;
    }

    /**
     * 比较方式编码
     */
    public String getCode() {
        return code;
    }

    /**
     * 是否为本比较方式
     * @param code 比较方式编码
     */
    public boolean eq(Object code) {
        // Compares by toString, so the String "1" and the Integer 1 both match
        // COMPARE_DATE_BETWEEN_AND_1, and a null argument never matches.
        return code != null && this.code.equals(code.toString());
    }

    /**
     * 按编码取比较方式
     * @param code 比较方式编码
     * @return 比较方式，编码无效时为null
     */
    public static FAFParamsCompareEnum getEnum(Object code) {
        for (FAFParamsCompareEnum value : values()) {
            if (value.eq(code)) {
                return value;
            }
        }
        return null;
    }
}
