/*
 * Two query kinds, summary and detail, coded "1" and "2". getEnumByCode scans the constants and
 * returns null when the input is null or matches neither code.
 */
package kd.macc.faf.enums;

/**
 * 数据查询类型，编码与数据查询报表的 datatype 字段一致
 */
public enum DataQueryTypeEnum {
    /**
     * 汇总数据（模型数据表）
     */
    SUMMARY("1"),
    /**
     * 明细数据（模型明细表）
     */
    DETAIL("2");

    private final String code;

    DataQueryTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按编码取查询类型
     * @param code 查询类型编码
     * @return 查询类型，编码无效时为null
     */
    public static DataQueryTypeEnum getEnumByCode(String code) {
        for (DataQueryTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
