// Stand-in for the Kingdee Cosmic platform: whether a report list shows its rows as a tree.
package kd.bos.report.events;

import java.util.EventObject;

public class TreeReportListEvent extends EventObject {
    private boolean treeReportList;
    private String treeExpandColId;

    public TreeReportListEvent(Object source) {
        super(source);
    }

    public boolean isTreeReportList() {
        return treeReportList;
    }

    public void setTreeReportList(boolean treeReportList) {
        this.treeReportList = treeReportList;
    }

    public String getTreeExpandColId() {
        return treeExpandColId;
    }

    public void setTreeExpandColId(String treeExpandColId) {
        this.treeExpandColId = treeExpandColId;
    }
}
