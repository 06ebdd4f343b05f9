/*
 * Two roles in a mapping relation. Each pairs a key prefix for entry fields with the bill field
 * holding that role's dimensions. TARGET, for example, gives "target" and "targetdim".
 */
package kd.macc.faf.enums;

/**
 * 映射关系中维度的角色：源维度、目标维度
 */
public enum RelationShipMappingDimensionEnum {
    SOURCE("source", "sourcedim"),
    TARGET("target", "targetdim");

    // 映射值分录中该角色维度字段标识的前缀
    private final String code;
    // 映射关系单据上存放该角色维度的多选基础资料字段
    private final String dimensionField;

    RelationShipMappingDimensionEnum(String code, String dimensionField) {
        this.code = code;
        this.dimensionField = dimensionField;
    }

    /**
     * 角色编码，映射值分录中维度字段标识为“编码_维度编码”
     */
    public String getCode() {
        return code;
    }

    /**
     * 映射关系单据上存放该角色维度的字段标识（sourcedim、targetdim）
     */
    public String getDimensionField() {
        return dimensionField;
    }
}
