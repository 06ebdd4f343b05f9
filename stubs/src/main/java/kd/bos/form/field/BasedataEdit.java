// Stand-in for the Kingdee Cosmic platform: the edit control of a basedata field, with its F7 listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.form.FormView;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<BeforeF7ViewDetailListener> viewDetailListeners = new ArrayList<>();
    private boolean f7MultipleSelect;

    public BasedataEdit(String key) {
        super(key);
    }

    /** The user clicks the field's F7 button: the F7 list opens. */
    public void click() {
        ((FormView) getView()).openF7(getKey());
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public boolean isF7MultipleSelect() {
        return f7MultipleSelect;
    }

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
    }

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        viewDetailListeners.add(listener);
    }

    /** The user opens the detail of the value; false when a listener cancelled it. */
    public boolean viewDetail() {
        BeforeF7ViewDetailEvent event = new BeforeF7ViewDetailEvent(this);
        viewDetailListeners.forEach(listener -> listener.beforeF7ViewDetail(event));
        return !event.isCancel();
    }
}
