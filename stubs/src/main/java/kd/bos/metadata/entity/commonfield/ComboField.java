// Stand-in for the Kingdee Cosmic platform: a combo field in designer metadata.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;
import kd.bos.metadata.entity.EntityItem;

public class ComboField extends EntityItem<String> {
    private final List<ComboItem> items = new ArrayList<>();

    public ComboField() {
        setFieldType("combo");
    }

    /** The items the combo offers. */
    public List<ComboItem> getItems() {
        return items;
    }
}
