// Stand-in for the Kingdee Cosmic platform: a decimal report column.
package kd.bos.entity.report;

public class DecimalReportColumn extends ReportColumn {
    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
    }

    public void setZeroShow(boolean zeroShow) {
    }
}
