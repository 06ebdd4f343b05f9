// Stand-in for the Kingdee Cosmic platform: the base of report form plug-ins; the host calls the query events.
package kd.bos.report.plugin;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import java.util.List;

import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.events.TreeReportListEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    @Override
    public IReportView getView() {
        return (IReportView) super.getView();
    }

    /** The report's last query. */
    public ReportQueryParam getQueryParam() {
        return getView().getQueryParam();
    }

    /** Whether each report column may be sorted and filtered. */
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }

    /** false stops the query. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }

    public void packageData(PackageDataEvent packageDataEvent) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    public void setTreeReportList(TreeReportListEvent event) {
    }

    public void preProcessExportData(List<AbstractReportColumn> columns, DynamicObjectCollection rows, NumberFormatProvider formatProvider) {
    }
}
