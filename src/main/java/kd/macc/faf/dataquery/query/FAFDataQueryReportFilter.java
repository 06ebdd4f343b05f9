/*
 * Report filter control that skips the default filter scheme when the page's anamodel field
 * already holds a value, so filter values carried in by the opening page are kept; create makes
 * one bound to the platform control's key.
 */
package kd.macc.faf.dataquery.query;

import kd.bos.report.filter.ReportFilter;

/**
 * 数据查询的过滤控件：以查询参数打开（如联查明细、从其他界面打开）、已带入分析模型时不加载默认过滤方案，保留带入的查询条件
 */
public class FAFDataQueryReportFilter extends ReportFilter {

    private static final String ANA_MODEL = "anamodel";

    /**
     * 由平台的过滤控件创建
     * @param control 平台的过滤控件
     * @return 数据查询的过滤控件，标识与原控件相同
     */
    public static FAFDataQueryReportFilter create(ReportFilter control) {
        FAFDataQueryReportFilter filter = new FAFDataQueryReportFilter();
        filter.setKey(control.getKey());
        return filter;
    }

    @Override
    public void loadDefaultScheme() {
        if (getView().getModel().getValue(ANA_MODEL) != null) {
            return;
        }
        super.loadDefaultScheme();
    }
}
