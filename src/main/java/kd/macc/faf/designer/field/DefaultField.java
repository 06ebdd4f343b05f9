/*
 * Base for the typed defaults of non-basedata dimensions. It holds only the field type: subclasses
 * fix it through the protected constructor, and the public one leaves it null.
 */
package kd.macc.faf.designer.field;

import kd.macc.faf.enums.MultiFuncFieldSelectEnum;

/**
 * 非基础资料维度的默认值：以JSON在默认值填值页与其调用方之间传递，按类型解析为具体的默认值
 */
public class DefaultField {

    private MultiFuncFieldSelectEnum type;

    public DefaultField() {
    }

    protected DefaultField(MultiFuncFieldSelectEnum type) {
        this.type = type;
    }

    /**
     * 默认值的字段类型
     */
    public MultiFuncFieldSelectEnum getType() {
        return type;
    }

    public void setType(MultiFuncFieldSelectEnum type) {
        this.type = type;
    }
}
