/*
 * Holds a text default typed as TEXT; the one-argument constructor chains to the no-argument one
 * for the type, then stores the text.
 */
package kd.macc.faf.designer.field;

import kd.macc.faf.enums.MultiFuncFieldSelectEnum;

/**
 * 文本类型的默认值
 */
public class DefaultText extends DefaultField {

    private String value;

    public DefaultText() {
        super(MultiFuncFieldSelectEnum.TEXT);
    }

    /**
     * @param value 文本
     */
    public DefaultText(String value) {
        this();
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
