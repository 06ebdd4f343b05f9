// Stand-in for the Kingdee Cosmic platform: the type of a DynamicObject, its properties by name (case-insensitive).
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements Cloneable, Serializable {
    private final String name;
    private Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName().toLowerCase(Locale.ROOT), property);
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : properties.get(name.toLowerCase(Locale.ROOT));
    }

    public Collection<DynamicProperty> getPropertyList() {
        return properties.values();
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection list = new DataEntityPropertyCollection();
        list.addAll(properties.values());
        return list;
    }

    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
    }

    /** A copy whose entries have copied row types, so properties can be added without changing this type. */
    @Override
    public Object clone() {
        try {
            DynamicObjectType copy = (DynamicObjectType) super.clone();
            copy.properties = new LinkedHashMap<>();
            for (DynamicProperty property : properties.values()) {
                copy.addProperty(property instanceof CloneableProperty ? ((CloneableProperty) property).copy() : property);
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Does nothing here: properties are found by name directly. */
    public void createPropIndexsNoCache() {
    }

    /** A property that holds a row type of its own. */
    public interface CloneableProperty {
        DynamicProperty copy();
    }
}
