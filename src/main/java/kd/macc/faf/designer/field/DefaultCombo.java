/*
 * Holds the default of a single-select enum dimension: the chosen value and the items offered. The
 * type is fixed as COMBO through the base constructor.
 */
package kd.macc.faf.designer.field;

import java.util.LinkedHashMap;

import kd.macc.faf.enums.MultiFuncFieldSelectEnum;

/**
 * 枚举类型的默认值：所选的枚举值，及可选的枚举项（枚举值 -> 枚举名称，按维度枚举分录的顺序）
 */
public class DefaultCombo extends DefaultField {

    private String value;
    /**
     * Starts as an empty map, so a default built with the no-argument constructor has no items
     * instead of null; the two-argument constructor replaces it with the caller's map.
     */
    private LinkedHashMap<String, String> comboEnumMap = new LinkedHashMap<>();

    public DefaultCombo() {
        super(MultiFuncFieldSelectEnum.COMBO);
    }

    /**
     * @param value 所选的枚举值
     * @param comboEnumMap 枚举值 -> 枚举名称
     */
    public DefaultCombo(String value, LinkedHashMap<String, String> comboEnumMap) {
        this();
        this.value = value;
        this.comboEnumMap = comboEnumMap;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LinkedHashMap<String, String> getComboEnumMap() {
        return comboEnumMap;
    }

    public void setComboEnumMap(LinkedHashMap<String, String> comboEnumMap) {
        this.comboEnumMap = comboEnumMap;
    }
}
