/*
 * Source systems of dimensions and measures, coded "1" to "4". These codes differ from the data
 * source codes: BCM is "2" here but "5" as a data source.
 */
package kd.macc.faf.enums;

/**
 * 维度、度量的来源系统
 */
public enum ImportSystemSourceTypeEnum {
    NEW("1"),
    BCM("2"),
    EPM("3"),
    // 辅助核算类型（星瀚会计平台）
    ASSTACT("4");

    private final String code;

    ImportSystemSourceTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按编码取来源系统
     * @param code 来源系统编码
     * @return 来源系统，编码无效时为null
     */
    public static ImportSystemSourceTypeEnum getEnumByCode(String code) {
        for (ImportSystemSourceTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
