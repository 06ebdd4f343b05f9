// Stand-in for the Kingdee Cosmic platform: builds a DataSet for a RowMeta (the callers only build empty ones).
package kd.bos.algo;

import java.util.ArrayList;

public class DataSetBuilder {
    private final RowMeta rowMeta;

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSet build() {
        return new DataSet(rowMeta, new ArrayList<>());
    }
}
