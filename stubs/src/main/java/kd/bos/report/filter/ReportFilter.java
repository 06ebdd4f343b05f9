// Stand-in for the Kingdee Cosmic platform: the filter panel of a report: search runs the query; the default scheme is the last query's filter.
package kd.bos.report.filter;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ItemClassTypeProp;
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

    /**
     * Fills the filter form with the values of the report's last successful query, without change events;
     * the type of an item-class field first, as its value is read by it.
     */
    public void loadDefaultScheme() {
        Map<String, Object> values = LAST_FILTERS.get(getView().getEntityId());
        if (values != null) {
            IDataModel model = getView().getModel();
            model.beginInit();
            values.keySet().stream().sorted(Comparator.comparing(key -> !(model.getDataEntityType().getProperty(key) instanceof ItemClassTypeProp)))
                    .forEach(key -> model.setValue(key, values.get(key)));
            model.endInit();
        }
    }

    public static synchronized void remember(String reportId, Map<String, Object> values) {
        LAST_FILTERS.put(reportId, values);
    }

    public static synchronized void clear() {
        LAST_FILTERS.clear();
    }
}
