// Stand-in for the Kingdee Cosmic platform: the edit control of a field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private IDataEntityProperty property;
    private boolean mustInput;
    private String fieldKey;
    private String entryKey;
    private IDataModel model;

    public FieldEdit(String key) {
        super(key);
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    /** Must-input fields are checked when the form saves. */
    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public LocaleString getDisplayName() {
        return ((DynamicProperty) property).getDisplayName();
    }

    public void setCaption(LocaleString caption) {
        shown("caption " + caption);
    }
}
