// Stand-in for the Kingdee Cosmic platform: the edit control of an item-class type field.
package kd.bos.form.field;

public class ItemClassTypeEdit extends FieldEdit {
    public ItemClassTypeEdit(String key) {
        super(key);
    }
}
