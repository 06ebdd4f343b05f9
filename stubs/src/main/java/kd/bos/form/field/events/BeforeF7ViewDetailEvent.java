// Stand-in for the Kingdee Cosmic platform: the detail of an F7 value is about to open; can be cancelled.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7ViewDetailEvent extends EventObject {
    private boolean cancel;

    public BeforeF7ViewDetailEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
