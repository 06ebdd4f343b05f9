// Stand-in for the Kingdee Cosmic platform: the base of report list data plug-ins: columns and the query's rows.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    private ReportQueryParam queryParam;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    /** The query's progress (percent); not shown here. */
    public void setProgress(int progress) {
    }

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    /** The ids of the rows to query in batches; null queries all at once. */
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        return null;
    }

    /** All the rows, for an export or an analysis. */
    public DataSet queryAll(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        return query(queryParam, selectedObj);
    }
}
