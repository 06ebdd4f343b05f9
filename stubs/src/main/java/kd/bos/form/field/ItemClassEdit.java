// Stand-in for the Kingdee Cosmic platform: the edit control of an item-class field (basedata of a chosen type).
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
    public ItemClassEdit(String key) {
        super(key);
    }
}
