// Stand-in for the Kingdee Cosmic platform: a tree node was checked or unchecked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeCheckEvent extends EventObject {
    private final String nodeId;
    private final boolean checked;

    public TreeNodeCheckEvent(Object source, String nodeId, boolean checked) {
        super(source);
        this.nodeId = nodeId;
        this.checked = checked;
    }

    public String getNodeId() {
        return nodeId;
    }

    public Boolean getChecked() {
        return checked;
    }
}
