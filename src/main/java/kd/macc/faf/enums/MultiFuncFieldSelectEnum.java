/*
 * Pairs each kind of non-base-data default value with a page field key and a DefaultField
 * subclass. The four kinds are text, date, combo and multi-select combo. No lookup by key exists,
 * so finding a constant means scanning values() and comparing getCode.
 */
package kd.macc.faf.enums;

import kd.macc.faf.designer.field.DefaultCombo;
import kd.macc.faf.designer.field.DefaultDate;
import kd.macc.faf.designer.field.DefaultField;
import kd.macc.faf.designer.field.DefaultMulCombo;
import kd.macc.faf.designer.field.DefaultText;

/**
 * 非基础资料维度默认值的字段类型：编码为默认值填值页（pa_nonbasedata_select）上对应字段的标识
 */
public enum MultiFuncFieldSelectEnum {
    TEXT("textfield", DefaultText.class),
    DATE("datefield", DefaultDate.class),
    COMBO("combofield", DefaultCombo.class),
    MULCOMBO("mulcombofield", DefaultMulCombo.class);

    private final String code;
    private final Class<? extends DefaultField> clazz;

    MultiFuncFieldSelectEnum(String code, Class<? extends DefaultField> clazz) {
        this.code = code;
        this.clazz = clazz;
    }

    public String getCode() {
        return code;
    }

    /**
     * 该类型默认值的类，用于按类型解析默认值
     */
    public Class<? extends DefaultField> getClazz() {
        return clazz;
    }
}
