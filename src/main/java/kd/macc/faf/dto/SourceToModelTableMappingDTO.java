/*
 * Immutable link from one model data row ID to the form number and primary key of the document it
 * came from; all three values are fixed at construction and have no setters.
 */
package kd.macc.faf.dto;

/**
 * 模型数据行与其来源单据的对应
 */
public class SourceToModelTableMappingDTO {

    private final Long modelTableId;
    private final String sourceNumber;
    private final Long entityPrimaryKey;

    public SourceToModelTableMappingDTO(Long modelTableId, String sourceNumber, Long entityPrimaryKey) {
        this.modelTableId = modelTableId;
        this.sourceNumber = sourceNumber;
        this.entityPrimaryKey = entityPrimaryKey;
    }

    /**
     * 模型数据行ID
     */
    public Long getModelTableId() {
        return modelTableId;
    }

    /**
     * 来源单据的表单标识，无来源时为空文本
     */
    public String getSourceNumber() {
        return sourceNumber;
    }

    /**
     * 来源单据的主键，无来源时为0
     */
    public Long getEntityPrimaryKey() {
        return entityPrimaryKey;
    }
}
