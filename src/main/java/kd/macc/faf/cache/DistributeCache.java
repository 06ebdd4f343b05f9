package kd.macc.faf.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 按模块划分的分布式缓存：后台任务写入进度与结果，界面按任务ID读取
 */
public class DistributeCache {

    // 缓存值的有效期（秒）
    private static final int TIMEOUT_SECONDS = 24 * 3600;

    private final DistributeSessionlessCache cache;

    private DistributeCache(String module) {
        this.cache = CacheFactory.getDistributeSessionlessCache(module);
    }

    /**
     * 取模块的缓存
     * @param module 模块，见 IDataCacheModule
     */
    public static DistributeCache getCache(String module) {
        return new DistributeCache(module);
    }

    /**
     * 取缓存值
     * @param key 键
     * @return 值，不存在时为null
     */
    public String get(String key) {
        return cache.get(key);
    }

    /**
     * 写入缓存值（以文本保存，如进度百分比、状态）
     * @param key 键
     * @param value 值
     */
    public void put(String key, Object value) {
        cache.put(key, String.valueOf(value), TIMEOUT_SECONDS);
    }

    /**
     * 删除缓存值
     * @param key 键
     */
    public void remove(String key) {
        cache.remove(key);
    }
}
