// Stand-in for the Kingdee Cosmic platform: the edit control of a multi-select basedata field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
    public MulBasedataEdit(String key) {
        super(key);
    }
}
