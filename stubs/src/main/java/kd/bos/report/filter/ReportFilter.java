// Stand-in for the Kingdee Cosmic platform: the filter panel of a report: search runs the query; the default scheme is the last query's filter.
package kd.bos.report.filter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.mvc.report.ReportView;

public class ReportFilter extends Control {
    // the filter values of each report's last successful query, by report
    private static final Map<String, Map<String, Object>> LAST_FILTERS = new HashMap<>();

    public ReportFilter() {
        super(null);
    }

    public void search() {
        ((ReportView) getView()).refresh();
    }

    /** Fills the filter form with the values of the report's last successful query, without change events. */
    public void loadDefaultScheme() {
        Map<String, Object> values = LAST_FILTERS.get(getView().getEntityId());
        if (values != null) {
            getView().getModel().beginInit();
            values.forEach((key, value) -> getView().getModel().setValue(key, value));
            getView().getModel().endInit();
        }
    }

    public static synchronized void remember(String reportId, Map<String, Object> values) {
        LAST_FILTERS.put(reportId, values);
    }

    public static synchronized void clear() {
        LAST_FILTERS.clear();
    }
}
