/*
 * Holds the settings read by EntityTreeUtil.getEntityFieldNodes: the entity whose fields are
 * listed, whether entries get their own nodes, and the expression type, where only the Condition
 * type makes base-data fields gain number and name child nodes.
 */
package kd.macc.faf.util;

import kd.bos.entity.MainEntityType;

/**
 * 实体字段树的构建选项（EntityTreeUtil.getEntityFieldNodes 使用）
 */
public class EntityFieldTreeOption {

    // 实体
    private MainEntityType entityType;

    // 是否读取分录字段
    private boolean readEntryEntity;

    // 表达式类型
    private ExpressionType exprType;

    /**
     * Private, so instances come only from create, which leaves every field at its default: null
     * entity, false, null expression type.
     */
    private EntityFieldTreeOption() {
    }

    /**
     * 创建构建选项：未设置实体，不读取分录字段，未设置表达式类型
     */
    public static EntityFieldTreeOption create() {
        return new EntityFieldTreeOption();
    }

    /**
     * 取实体
     */
    public MainEntityType getEntityType() {
        return entityType;
    }

    /**
     * 设置实体：字段树列出其字段
     * @param entityType 实体
     */
    public void setEntityType(MainEntityType entityType) {
        // Must be set before getEntityFieldNodes runs, which reads the entity's name, display name
        // and properties without a null check.
        this.entityType = entityType;
    }

    /**
     * 是否读取分录字段
     */
    public boolean isReadEntryEntity() {
        return readEntryEntity;
    }

    /**
     * 设置是否读取分录字段：为true时每个分录一个节点，其下为分录的字段
     * @param readEntryEntity 是否读取分录字段
     */
    public void setReadEntryEntity(boolean readEntryEntity) {
        this.readEntryEntity = readEntryEntity;
    }

    /**
     * 取表达式类型
     */
    public ExpressionType getExprType() {
        return exprType;
    }

    /**
     * 设置表达式类型
     * @param exprType 表达式类型
     */
    public void setExprType(ExpressionType exprType) {
        this.exprType = exprType;
    }
}
