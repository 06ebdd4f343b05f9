/*
 * Builds the keys for two distributed locks, one per model data table entity and one per analysis
 * model, and probes whether the operation lock is held. Each key is a fixed prefix plus the id, so
 * model 1001 gets the operation key faf/model/operation/1001.
 */
package kd.macc.faf.helper;

import kd.bos.dlock.DLock;

/**
 * 分析模型分布式锁帮助类
 * <p>模型数据锁（按模型数据表实体）保护导入、汇总等写入模型数据表的处理；
 * 模型操作锁（按模型）由取数、重算等模型任务持有，持有期间不允许其他数据处理。</p>
 */
public class DLockHelper {

    private static final String MODEL_DATA_LOCK_PREFIX = "faf/model/data/";
    private static final String MODEL_OPERATION_LOCK_PREFIX = "faf/model/operation/";

    /**
     * 模型数据锁的键
     * @param entityNumber 模型数据表（明细表）的实体标识
     */
    public static String getMLockKey(String entityNumber) {
        return MODEL_DATA_LOCK_PREFIX + entityNumber;
    }

    /**
     * 模型操作锁的键
     * @param analysisModelId 分析模型ID
     */
    public static String getMOPLockKey(Long analysisModelId) {
        return MODEL_OPERATION_LOCK_PREFIX + analysisModelId;
    }

    /**
     * 分析模型是否有模型任务正持有模型操作锁：试取该锁，取得即释放
     * @param analysisModelId 分析模型ID
     */
    public static boolean existsMOPLock(Long analysisModelId) {
        DLock lock = DLock.create(MODEL_OPERATION_LOCK_PREFIX + analysisModelId);
        // A wait of zero means the probe never blocks. If the lock is free it is taken and
        // released at once, so the result is only a snapshot.
        if (lock.tryLock(0)) {
            lock.unlock();
            return false;
        }
        return true;
    }
}
