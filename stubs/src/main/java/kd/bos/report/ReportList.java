// Stand-in for the Kingdee Cosmic platform: the list of a report; its hyperlink cells can be clicked.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends AbstractGrid {
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public ReportList(String key) {
        super(key);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    /** The user clicks the hyperlink of a field in a row. */
    public void clickHyperLink(String fieldName, int rowIndex, DynamicObject rowData) {
        for (HyperLinkClickListener listener : hyperClickListeners) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, rowIndex, rowData));
        }
    }
}
