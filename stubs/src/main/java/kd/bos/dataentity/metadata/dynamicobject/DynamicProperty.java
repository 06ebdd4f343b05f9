// Stand-in for the Kingdee Cosmic platform: a property of a data entity type, typed as in the metadata JSON.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {
    private String name;
    private final String type;
    private String refEntity;
    private DynamicObjectType itemType;
    private LocaleString displayName;
    private Object defaultValue;

    /** type: text, combo, integer, long, decimal, checkbox, date, datetime, basedata, mulbasedata, entry. */
    public DynamicProperty(String name, String type, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.type = type;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    /** The referenced entity of a basedata or mulbasedata property. */
    public String getRefEntity() {
        return refEntity;
    }

    protected void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    /** The row type of an entry or mulbasedata property. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The value a new object starts with, when the metadata gives one. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    protected void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    public String getAlias() {
        return name;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    public void setValue(Object dataEntity, Object value) {
        setValueFast(dataEntity, value);
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    /** The Java type of the values: String for text, Long for long, else Object. */
    public Class<?> getPropertyType() {
        return "text".equals(type) ? String.class : "long".equals(type) ? Long.class : Object.class;
    }

    public boolean isCollection() {
        return "entry".equals(type) || "mulbasedata".equals(type);
    }
}
