// Stand-in for the Kingdee Cosmic platform: a report query: its filter values and custom parameters.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;

public class ReportQueryParam implements Serializable {
    private FilterInfo filter = new FilterInfo();
    private final Map<String, Object> customParam = new HashMap<>();
    private String sortInfo;
    private final BatchQueryInfo batchInfo = new BatchQueryInfo();

    /** The batches of a report queried by queryBatchBy. */
    public IReportBatchQueryInfo byBatchInfo() {
        return batchInfo;
    }

    /** The stand-in's batch state: the id rows of the current batch and the batch size. */
    public static class BatchQueryInfo implements IReportBatchQueryInfo, Serializable {
        private transient List<Row> currentBatchRows = new ArrayList<>();
        private int countPerBatch = Integer.MAX_VALUE;
        private int maxRowCountCached = Integer.MAX_VALUE;

        @Override
        public List<Row> getCurrentBatchRows() {
            return currentBatchRows;
        }

        public void setCurrentBatchRows(List<Row> currentBatchRows) {
            this.currentBatchRows = currentBatchRows;
        }

        @Override
        public void setCountPerBatch(int countPerBatch) {
            this.countPerBatch = countPerBatch;
        }

        public int getCountPerBatch() {
            return countPerBatch;
        }

        @Override
        public void setMaxRowCountCached(int maxRowCountCached) {
            this.maxRowCountCached = maxRowCountCached;
        }

        public int getMaxRowCountCached() {
            return maxRowCountCached;
        }
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }
}
