/*
 * Mutable bean for one dimension of a mapping relationship, used by the upload checks and the
 * value entries. It holds the dimension's identity, type code, entry field, the entity holding its
 * members and, for enum dimensions, its items. Every field is set through a setter after the
 * no-argument constructor; only the assistant data type ID and the enum map start non-null.
 */
package kd.macc.faf.dto;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.RelationShipMappingDimensionEnum;

/**
 * 映射关系中的一个维度（源维度或目标维度）及其在映射值分录中的字段信息
 */
public class FAFMappingDimensionDTO {
    private Long pkId;
    private String number;
    private String name;
    /**
     * The upload check compares this with DimensionTypeEnum codes, and only the basedata and
     * assistant data types treat -1 as an unknown member.
     */
    private String type;
    private String fieldNumber;
    private String baseDataSourceNumber;
    /**
     * Starts at 0 rather than null, so dimensions that are not assistant data read 0 without a
     * setter call.
     */
    private Long assistantDataTypeId = 0L;
    /**
     * Starts empty, so a dimension that is not an enum returns an empty map rather than null
     * unless setEnumMap is given null; the LinkedHashMap keeps items in the order they were put.
     */
    private Map<String, String> enumMap = new LinkedHashMap<>();
    /**
     * The upload check reads this to pick out source values and to label error messages with
     * source or target.
     */
    private RelationShipMappingDimensionEnum dimensionType;
    private ImportSystemSourceTypeEnum importSystemSourceTypeEnum;

    /**
     * 维度ID
     */
    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    /**
     * 维度编码，映射值JSON中以它为键
     */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * 维度名称
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 维度类型编码（见 DimensionTypeEnum），期间维度按基础资料维度给出
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * 映射值分录中该维度的字段标识：“source_维度编码”或“target_维度编码”
     */
    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    /**
     * 维度成员所在的实体标识：基础资料维度为维度来源，辅助资料维度为 bos_assistantdata_detail，其余为null
     */
    public String getBaseDataSourceNumber() {
        return baseDataSourceNumber;
    }

    public void setBaseDataSourceNumber(String baseDataSourceNumber) {
        this.baseDataSourceNumber = baseDataSourceNumber;
    }

    /**
     * 辅助资料维度的辅助资料类别ID，其余维度为0
     */
    public Long getAssistantDataTypeId() {
        return assistantDataTypeId;
    }

    public void setAssistantDataTypeId(Long assistantDataTypeId) {
        this.assistantDataTypeId = assistantDataTypeId;
    }

    /**
     * 枚举维度的枚举项：枚举值 -> 枚举名称，按维度中的顺序
     */
    public Map<String, String> getEnumMap() {
        return enumMap;
    }

    public void setEnumMap(Map<String, String> enumMap) {
        this.enumMap = enumMap;
    }

    /**
     * 维度在映射关系中的角色：源或目标
     */
    public RelationShipMappingDimensionEnum getDimensionType() {
        return dimensionType;
    }

    public void setDimensionType(RelationShipMappingDimensionEnum dimensionType) {
        this.dimensionType = dimensionType;
    }

    /**
     * 维度的来源系统，维度未记录来源系统时为null
     */
    public ImportSystemSourceTypeEnum getImportSystemSourceTypeEnum() {
        return importSystemSourceTypeEnum;
    }

    public void setImportSystemSourceTypeEnum(ImportSystemSourceTypeEnum importSystemSourceTypeEnum) {
        this.importSystemSourceTypeEnum = importSystemSourceTypeEnum;
    }
}
