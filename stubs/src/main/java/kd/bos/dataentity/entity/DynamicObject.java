// Stand-in for the Kingdee Cosmic platform: a map-backed data entity typed by a DynamicObjectType.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class DynamicObject implements Serializable {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getPropertyList()) {
            values.put(key(property.getName()), defaultValue(property, this));
        }
    }

    static Object defaultValue(DynamicProperty property, DynamicObject owner) {
        if (property.getDefaultValue() != null) {
            return property.getDefaultValue();
        }
        switch (property.getType()) {
            case "text":
            case "combo":
            case "mulcombo":
                return "";
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "checkbox":
                return Boolean.FALSE;
            case "entry":
                return new DynamicObjectCollection(property.getItemType(), owner);
            case "mulbasedata":
                return new MulBasedataDynamicObjectCollection(property.getItemType(), owner);
            case "mltext":
                return new OrmLocaleValue("");
            default:
                return null;
        }
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(key(name));
    }

    public Object get(String name) {
        String k = key(name);
        if (k.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(k.substring(0, k.length() - 3));
            if (ref != null && "itemclass".equals(ref.getType())) {
                // an item-class field's id, as of a basedata field
                DynamicObject value = (DynamicObject) values.get(key(ref.getName()));
                return value == null ? null : value.getPkValue();
            }
            if (ref != null && "basedata".equals(ref.getType())) {
                DynamicObject value = (DynamicObject) values.get(key(ref.getName()));
                if (value == null) {
                    DynamicProperty pk = EntityMetadataCache.getDataEntityType(ref.getRefEntity()).getProperty("id");
                    return defaultValue(pk, this);
                }
                return value.getPkValue();
            }
        }
        int dot = k.indexOf('.');
        if (dot > 0 && !values.containsKey(k) && values.get(k.substring(0, dot)) instanceof DynamicObject) {
            // a path through a basedata reference
            return ((DynamicObject) values.get(k.substring(0, dot))).get(k.substring(dot + 1));
        }
        return values.get(k);
    }

    /** The value of the index-th property of the type. */
    public Object get(int index) {
        return get(new ArrayList<>(type.getPropertyList()).get(index).getName());
    }

    public void set(int index, Object value) {
        set(new ArrayList<>(type.getPropertyList()).get(index).getName(), value);
    }

    public void set(String name, Object value) {
        values.put(key(name), value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        int dot = name.indexOf('.');
        if (value == null && dot > 0 && get(name.substring(0, dot)) instanceof DynamicObject) {
            value = ((DynamicObject) get(name.substring(0, dot))).getString(name.substring(dot + 1));
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || "".equals(value) ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof LocaleString ? (LocaleString) value : value == null ? null : new LocaleString(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
