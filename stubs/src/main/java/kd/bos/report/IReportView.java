// Stand-in for the Kingdee Cosmic platform: what a report plug-in sees of an open report.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
    /** Runs the report's query again. */
    void refresh();

    ReportQueryParam getQueryParam();
}
