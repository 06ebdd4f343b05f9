/*
 * Reuses the single-select value and items but overwrites the type with MULCOMBO after the parent
 * constructor has set COMBO, so the later setType call decides the type.
 */
package kd.macc.faf.designer.field;

import java.util.LinkedHashMap;

import kd.macc.faf.enums.MultiFuncFieldSelectEnum;

/**
 * 多选枚举类型的默认值：所选的枚举值以多选下拉的格式保存
 */
public class DefaultMulCombo extends DefaultCombo {

    public DefaultMulCombo() {
        setType(MultiFuncFieldSelectEnum.MULCOMBO);
    }

    /**
     * @param value 所选的枚举值
     * @param comboEnumMap 枚举值 -> 枚举名称
     */
    public DefaultMulCombo(String value, LinkedHashMap<String, String> comboEnumMap) {
        super(value, comboEnumMap);
        setType(MultiFuncFieldSelectEnum.MULCOMBO);
    }
}
