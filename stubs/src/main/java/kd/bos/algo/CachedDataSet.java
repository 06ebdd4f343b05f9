// Stand-in for the Kingdee Cosmic platform: the rows of a DataSet kept under an id, read by page.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class CachedDataSet {
    private final String cacheId;
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private final long expiresAt;

    CachedDataSet(String cacheId, RowMeta rowMeta, List<Object[]> rows, long expiresAt) {
        this.cacheId = cacheId;
        this.rowMeta = rowMeta;
        this.rows = rows;
        this.expiresAt = expiresAt;
    }

    public String getCacheId() {
        return cacheId;
    }

    public int getRowCount() {
        return rows.size();
    }

    // Rows start..start+length-1 (0-based); a page running past the end is cut short.
    public List<Row> getList(int start, int length) {
        if (start < 0 || length < 0) {
            throw new IndexOutOfBoundsException("start " + start + ", length " + length);
        }
        List<Row> page = new ArrayList<>();
        for (int i = start; i < rows.size() && i - start < length; i++) {
            page.add(DataSet.row(rowMeta, rows.get(i)));
        }
        return page;
    }

    boolean isExpired() {
        return System.currentTimeMillis() > expiresAt;
    }
}
