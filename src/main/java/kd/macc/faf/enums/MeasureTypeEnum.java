/*
 * Two measure types coded "1" and "2". getEnum returns null for anything else, null included, so
 * callers must handle a missing type.
 */
package kd.macc.faf.enums;

/**
 * 度量类型，编码与度量的 measuretype 字段一致
 */
public enum MeasureTypeEnum {
    /**
     * 普通度量：数据由取数、导入得到，按维度汇总
     */
    ORDINARY("1"),
    /**
     * 计算度量：由公式计算得到
     */
    CALCULATION("2");

    private final String code;

    MeasureTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按编码取度量类型
     * @param code 度量类型编码
     * @return 度量类型，编码无效时为null
     */
    public static MeasureTypeEnum getEnum(String code) {
        for (MeasureTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
