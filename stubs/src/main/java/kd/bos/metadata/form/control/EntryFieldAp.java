// Stand-in for the Kingdee Cosmic platform: the appearance of an entry field; builds its runtime edit control.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.TextField;

public class EntryFieldAp extends AbstractElement {
    private String id;
    private String fieldId;
    private EntityItem<?> field;
    private LocaleString width;
    private boolean quickAddNew;

    public void setId(String id) {
        this.id = id;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public void setField(EntityItem<?> field) {
        this.field = field;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    /** The edit control of the field: basedata, combo or text. */
    public Control buildRuntimeControl() {
        FieldEdit edit = field instanceof BasedataField ? new BasedataEdit(getKey())
                : field instanceof ComboField ? new ComboEdit(getKey())
                : field instanceof TextField ? new TextEdit(getKey()) : new FieldEdit(getKey());
        return edit;
    }
}
