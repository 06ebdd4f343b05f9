// Stand-in for the Kingdee Cosmic platform: a report queried in batches: the id rows of the current batch.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.Row;

public interface IReportBatchQueryInfo {
    List<Row> getCurrentBatchRows();

    void setCountPerBatch(int countPerBatch);

    void setMaxRowCountCached(int maxRowCountCached);
}
