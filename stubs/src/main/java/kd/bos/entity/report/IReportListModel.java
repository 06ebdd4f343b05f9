// Stand-in for the Kingdee Cosmic platform: the model of a report list's rows.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IReportListModel {
    /** The number of rows of the current result. */
    int getRowCount();

    /** Rows start..start+limit-1 (0-based) of the current result, in its current order. */
    DynamicObjectCollection getRowData(int start, int limit);
}
