// Stand-in for the Kingdee Cosmic platform: the edit control of a field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private IDataEntityProperty property;
    private boolean mustInput;

    public FieldEdit(String key) {
        super(key);
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    /** Must-input fields are checked when the form saves. */
    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setCaption(LocaleString caption) {
        shown("caption " + caption);
    }
}
