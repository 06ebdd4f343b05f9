// Stand-in for the Kingdee Cosmic platform: a text report column.
package kd.bos.entity.report;

public class TextReportColumn extends ReportColumn {
}
