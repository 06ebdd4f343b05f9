// Stand-in for the Kingdee Cosmic platform: a row was imported into the form's model; it can still be refused.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class ImportDataEventArgs extends EventObject {
    private boolean cancel;
    private final List<String> cancelMessages = new ArrayList<>();

    public ImportDataEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void setCancelMessages(int startRow, int endRow, List<String> messages) {
        cancelMessages.addAll(messages);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
