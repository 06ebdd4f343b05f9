/*
 * Three required dimensions coded "0" to "2". getEnum maps a stored necessity code back to its
 * constant.
 */
package kd.macc.faf.enums;

/**
 * 分析模型的必要维度，编码与模型维度分录的 necessity_dim 字段一致
 */
public enum DimensionNecessityEnum {
    /**
     * 组织
     */
    ORG("0"),
    /**
     * 期间
     */
    PERIOD("1"),
    /**
     * 科目
     */
    ACCOUNT("2");

    private final String code;

    DimensionNecessityEnum(String code) {
        this.code = code;
    }

    /**
     * 必要维度编码
     */
    public String getCode() {
        return code;
    }

    /**
     * 按编码取必要维度
     * @param code 必要维度编码
     * @return 必要维度，编码无效（非必要维度）时为null
     */
    public static DimensionNecessityEnum getEnum(String code) {
        // The constant's code is the receiver of equals, so a null code does not throw. Null, or
        // an unknown code such as "3", returns null.
        for (DimensionNecessityEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
