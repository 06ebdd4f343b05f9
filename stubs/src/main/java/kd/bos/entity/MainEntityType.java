// Stand-in for the Kingdee Cosmic platform: the type of a main data entity (bill, base data, form).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {
    private LocaleString displayName;

    public MainEntityType(String name) {
        super(name);
    }

    /** The fields of the head and of the entries, by key. */
    public Map<String, DynamicProperty> getAllFields() {
        Map<String, DynamicProperty> fields = new LinkedHashMap<>();
        for (DynamicProperty property : getPropertyList()) {
            if (property.getItemType() != null && "entry".equals(property.getType())) {
                for (DynamicProperty entryField : property.getItemType().getPropertyList()) {
                    fields.put(entryField.getName(), entryField);
                }
            } else {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(getName()) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
