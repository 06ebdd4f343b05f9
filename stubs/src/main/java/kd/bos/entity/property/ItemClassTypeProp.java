// Stand-in for the Kingdee Cosmic platform: the type field of an item-class field; its items name the basedata types.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ItemClassTypeProp extends DynamicProperty {
    private final List<ValueMapItem> comboItems;

    public ItemClassTypeProp(String name, List<ValueMapItem> comboItems) {
        super(name, "itemclasstype", null, null);
        this.comboItems = comboItems;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
