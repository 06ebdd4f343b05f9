// Stand-in for the Kingdee Cosmic platform: whether a report column may be sorted and filtered by the user.
package kd.bos.report.events;

public class SortAndFilterEvent {
    private final String columnKey;
    private boolean sort;
    private boolean filter;

    public SortAndFilterEvent(String columnKey) {
        this.columnKey = columnKey;
    }

    public String getColumnKey() {
        return columnKey;
    }

    public void setSort(boolean sort) {
        this.sort = sort;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }
}
