/*
 * Ways a dimension mapping row gets its value, each paired with the row field filled for that way.
 * For example, code "2" pairs with dimdefaultvaluename.
 */
package kd.macc.faf.enums;

/**
 * 同步方案维度映射的取值方式（维度映射分录的 dimensionselecttype），及该方式下填写的分录字段
 */
public enum DimensionSelectTypeEnum {
    SOURCE_DIMENSION("1", "dimensionfieldname"),
    DEFAULT_VALUE("2", "dimdefaultvaluename"),
    MAPPING_RELATION("3", "mappingrelationship");

    private final String code;
    private final String showControlKey;

    DimensionSelectTypeEnum(String code, String showControlKey) {
        this.code = code;
        this.showControlKey = showControlKey;
    }

    public String getCode() {
        return code;
    }

    /**
     * 该取值方式填写的分录字段：有行使用该方式时显示
     */
    public String getShowControlKey() {
        return showControlKey;
    }
}
