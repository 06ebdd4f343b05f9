/*
 * Three time types coded "1" to "3". getTimeTypeEnum maps a stored code back and returns null for
 * null or unknown input.
 */
package kd.macc.faf.enums;

/**
 * 模型数据的时间类型：期间维度为期间（会计期间、分析期间）、日期，或其他
 */
public enum TimeTypeEnum {
    /**
     * 期间
     */
    PERIOD("1"),
    /**
     * 日期
     */
    DATE("2"),
    /**
     * 其他
     */
    OTHER("3");

    private final String code;

    TimeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按编码取时间类型
     * @param code 时间类型编码
     * @return 时间类型，编码无效时为null
     */
    public static TimeTypeEnum getTimeTypeEnum(String code) {
        for (TimeTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
