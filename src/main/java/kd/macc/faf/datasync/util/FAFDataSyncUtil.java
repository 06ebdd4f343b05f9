package kd.macc.faf.datasync.util;

import kd.macc.faf.cache.DistributeCache;

/**
 * 数据同步工具
 */
public class FAFDataSyncUtil {

    /**
     * 任务状态的缓存键
     * @param taskId 任务ID
     */
    public static String getCacheKey(Object taskId) {
        return "FAF|" + taskId;
    }

    /**
     * 把任务的错误信息写入缓存（“error:信息”），界面据此结束进度并展示错误
     * @param cache 缓存
     * @param taskId 任务ID
     * @param message 错误信息
     */
    public static void updateCacheErrorMessage(DistributeCache cache, Long taskId, String message) {
        cache.put(getCacheKey(taskId), "error:" + message);
    }
}
