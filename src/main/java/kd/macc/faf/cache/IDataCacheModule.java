package kd.macc.faf.cache;

/**
 * 分布式缓存的模块（缓存区域）
 */
public interface IDataCacheModule {

    /**
     * 财务分析：取数、重算、造数等后台任务的进度与结果
     */
    String FAF = "faf";
}
