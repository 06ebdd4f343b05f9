// Stand-in for the Kingdee Cosmic platform: the entry point that makes DataSets and keeps cached ones.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Algo {
    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private Algo() {
    }

    // The key only names the caller for the platform's tracing.
    public static Algo create(String algoKey) {
        return new Algo();
    }

    // The rows are copied: later changes to the arrays do not reach the data set.
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> copy = new ArrayList<>();
        while (rows.hasNext()) {
            copy.add(rows.next().clone());
        }
        return new DataSet(rowMeta, copy);
    }

    public DataSet createDataSet(Collection<Object[]> rows, RowMeta rowMeta) {
        return createDataSet(rows.iterator(), rowMeta);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cached = cacheId == null ? null : CACHE.get(cacheId);
        if (cached != null && cached.isExpired()) {
            CACHE.remove(cacheId);
            cached = null;
        }
        if (cached == null) {
            throw new IllegalStateException("Cached DataSet not found or expired: " + cacheId);
        }
        return cached;
    }

    static void putCache(CachedDataSet cached) {
        CACHE.put(cached.getCacheId(), cached);
    }
}
