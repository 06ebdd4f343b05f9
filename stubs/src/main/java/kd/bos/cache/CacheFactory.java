// Stand-in for the Kingdee Cosmic platform: the cache factory, in-process.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private static final Map<String, Map<String, String>> REGIONS = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }

    /** The cache of a region: one store per region for the whole process (the host empties them). */
    public static DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        Map<String, String> values = REGIONS.computeIfAbsent(region, r -> new ConcurrentHashMap<>());
        return new DistributeSessionlessCache() {
            @Override
            public void put(String key, String value, int timeoutSeconds) {
                values.put(key, value);
            }

            @Override
            public String get(String key) {
                return values.get(key);
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        };
    }

    /** Empties every region. */
    public static void clear() {
        REGIONS.clear();
    }
}
