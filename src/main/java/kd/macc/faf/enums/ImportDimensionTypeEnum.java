/*
 * Data types of an auxiliary type coded "1" to "4". getEnumByCode scans the constants and returns
 * null for a null or unmatched code.
 */
package kd.macc.faf.enums;

/**
 * 资料管理辅助类型的数据类型（引入维度时使用）
 */
public enum ImportDimensionTypeEnum {
    BASE_DATA("1"),
    ASSISTANT_DATA("2"),
    TEXT("3"),
    BOOL("4");

    private final String code;

    ImportDimensionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按编码取数据类型
     * @param code 数据类型编码
     * @return 数据类型，编码无效时为null
     */
    public static ImportDimensionTypeEnum getEnumByCode(String code) {
        for (ImportDimensionTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
