/*
 * Mirrors each FAFDimensionTypeEnum constant under the same name and reads its code from the
 * wrapped constant instead of storing one. The codes can therefore never drift apart.
 */
package kd.macc.faf.enums;

/**
 * 维度类型（按类型处理维度成员时使用），编码与维度的 dimensiontype 字段一致
 */
public enum DimensionTypeEnum {
    DATABASE(FAFDimensionTypeEnum.DATABASE),
    ASSISTANTDATA(FAFDimensionTypeEnum.ASSISTANTDATA),
    DENUMS(FAFDimensionTypeEnum.DENUMS),
    PERIOD(FAFDimensionTypeEnum.PERIOD),
    DATE(FAFDimensionTypeEnum.DATE),
    OTHER(FAFDimensionTypeEnum.OTHER);

    // 编码取自维度类型枚举，两者保持一致
    private final FAFDimensionTypeEnum type;

    DimensionTypeEnum(FAFDimensionTypeEnum type) {
        this.type = type;
    }

    /**
     * 维度类型编码
     */
    public String getCode() {
        return type.getCode();
    }

    /**
     * 维度类型编码的文本，用于与维度的 dimensiontype 字段值比较
     */
    public String getCodeString() {
        return getCode();
    }

    /**
     * 按编码取维度类型
     * @param code 维度类型编码
     * @return 维度类型，编码无效时为null
     */
    public static DimensionTypeEnum getEnum(String code) {
        for (DimensionTypeEnum value : values()) {
            // Matching goes through the wrapped eq, which is plain String equality. getEnum("4")
            // returns PERIOD, and a null or unknown code falls through to null.
            if (value.type.eq(code)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 按编码取维度类型，同 {@link #getEnum(String)}
     * @param code 维度类型编码
     * @return 维度类型，编码无效时为null
     */
    public static DimensionTypeEnum getCode(String code) {
        // Static overload named like the instance getter, but it returns a constant rather than a
        // code.
        return getEnum(code);
    }
}
