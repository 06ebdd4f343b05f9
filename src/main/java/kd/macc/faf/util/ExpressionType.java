package kd.macc.faf.util;

/**
 * 表达式类型：构建实体字段树时，决定字段节点如何提供给表达式使用
 */
public enum ExpressionType {

    /**
     * 条件表达式：字段用于比较，基础资料字段展开其编码、名称两个下级节点
     */
    Condition
}
