/*
 * Captures one field-change event as a field key plus old and new values in a form that JSON
 * serializers can round-trip. The event constructor flattens base-data objects into plain maps.
 * The no-argument constructor and setters let a deserializer rebuild the instance, for example in
 * a confirmation callback. Values are plain fields with no shared state.
 */
package kd.macc.faf.common;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;

/**
 * 字段值变化信息：字段标识与变化前后的值，可序列化为JSON（如随确认框传递，在回调中还原）
 * <p>基础资料值记为其主要属性（id、number、name）的Map，以便序列化后仍可按“id”取回原值。</p>
 */
public class ChangeDataDTO {

    private static final String KEY_ID = "id";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_NAME = "name";

    private String propName;
    private Object oldValue;
    private Object newValue;

    /**
     * 供反序列化使用
     */
    public ChangeDataDTO() {
    }

    /**
     * 按字段值变化事件构建
     * @param propName 字段标识
     * @param changeSet 变化集合，取其第一条变化
     */
    public ChangeDataDTO(String propName, ChangeData[] changeSet) {
        this.propName = propName;
        // A null or empty change set, or a null first element, leaves both values null; any
        // elements after the first are ignored.
        if (changeSet != null && changeSet.length > 0 && changeSet[0] != null) {
            this.oldValue = toPlainValue(changeSet[0].getOldValue());
            this.newValue = toPlainValue(changeSet[0].getNewValue());
        }
    }

    // 基础资料转为Map（id、number、name），其余值原样保留
    private static Object toPlainValue(Object value) {
        // Only DynamicObject values are converted. Numbers, strings, dates and null come back as
        // the same object.
        if (!(value instanceof DynamicObject)) {
            return value;
        }
        DynamicObject dynamicObject = (DynamicObject) value;
        Map<String, Object> plain = new LinkedHashMap<>(4);
        // The id is always present, so a deserialized map can be read back with get("id") even
        // when the object has no number or name property.
        plain.put(KEY_ID, dynamicObject.getPkValue());
        // number and name are added only if the object's type defines them, so a type lacking
        // either yields a map with fewer keys rather than failing on the lookup.
        if (dynamicObject.containsProperty(KEY_NUMBER)) {
            plain.put(KEY_NUMBER, dynamicObject.get(KEY_NUMBER));
        }
        if (dynamicObject.containsProperty(KEY_NAME)) {
            plain.put(KEY_NAME, dynamicObject.get(KEY_NAME));
        }
        return plain;
    }

    /**
     * 字段标识
     */
    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    /**
     * 变化前的值，基础资料为含id的Map
     */
    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    /**
     * 变化后的值，基础资料为含id的Map
     */
    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }
}
