// Stand-in for the Kingdee Cosmic platform: an entry's property; its rows have a type of their own.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty implements DynamicObjectType.CloneableProperty {
    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, "entry", null, itemType);
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getItemType();
    }

    @Override
    public DynamicProperty copy() {
        return new EntryProp(getName(), (DynamicObjectType) getItemType().clone());
    }
}
