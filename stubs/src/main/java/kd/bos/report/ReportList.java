// Stand-in for the Kingdee Cosmic platform: the list of a report; its hyperlink cells can be clicked.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.report.ReportView;

public class ReportList extends AbstractGrid {
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public ReportList(String key) {
        super(key);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    /** The model of the report's rows: all rows of its current result, in their current order. */
    public IReportListModel getReportModel() {
        return new IReportListModel() {
            @Override
            public int getRowCount() {
                DynamicObjectCollection rows = ((ReportView) getView()).getRows();
                return rows == null ? 0 : rows.size();
            }

            @Override
            public DynamicObjectCollection getRowData(int start, int limit) {
                DynamicObjectCollection rows = ((ReportView) getView()).getRows();
                return new DynamicObjectCollection(rows.getDynamicObjectType(), null, rows.subList(start, Math.min(rows.size(), start + limit)));
            }
        };
    }

    /** The user clicks the hyperlink of a field in a row. */
    public void clickHyperLink(String fieldName, int rowIndex, DynamicObject rowData) {
        for (HyperLinkClickListener listener : hyperClickListeners) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, rowIndex, rowData));
        }
    }
}
