// Stand-in for the Kingdee Cosmic platform: a combo field's property with its items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    private List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        this(null, "combo");
    }

    public ComboProp(String name, String type) {
        super(name, type, null, null);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
