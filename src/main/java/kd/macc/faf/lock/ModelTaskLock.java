/*
 * Pairs two distributed locks, one keyed by the model's detail entity and one by the analysis
 * model. A model task proceeds only while it holds both.
 */
package kd.macc.faf.lock;

import kd.bos.dlock.DLock;
import kd.macc.faf.helper.DLockHelper;

/**
 * 模型任务锁：取数、重算等模型任务同时持有模型数据锁（按明细表实体）与模型操作锁（按模型）
 * <p>只释放本锁取得的锁，未取得时释放不影响其他任务持有的锁。</p>
 */
public class ModelTaskLock {

    private final DLock dataLock;
    private final DLock operationLock;

    private ModelTaskLock(String detailEntityNumber, Long analysisModelId) {
        // Keys come from DLockHelper, so tasks on the same detail entity, or on the same model,
        // contend for the same lock.
        this.dataLock = DLock.create(DLockHelper.getMLockKey(detailEntityNumber));
        this.operationLock = DLock.create(DLockHelper.getMOPLockKey(analysisModelId));
    }

    /**
     * 创建模型任务锁
     * @param detailEntityNumber 模型明细表实体标识
     * @param analysisModelId 分析模型ID
     */
    public static ModelTaskLock create(String detailEntityNumber, Long analysisModelId) {
        return new ModelTaskLock(detailEntityNumber, analysisModelId);
    }

    /**
     * 取得两把锁，任一取不到时释放已取得的锁
     * @param waitMillis 等待时间（毫秒）
     * @return 是否都已取得
     */
    public boolean tryLock(long waitMillis) {
        // The data lock is taken first. waitMillis applies to each lock separately, so a full
        // attempt can wait up to twice waitMillis.
        if (!dataLock.tryLock(waitMillis)) {
            return false;
        }
        if (!operationLock.tryLock(waitMillis)) {
            // Gives back the data lock so a failed attempt ends holding nothing.
            dataLock.unlock();
            return false;
        }
        return true;
    }

    /**
     * 释放本锁取得的锁
     */
    public void unlock() {
        // Releases in the reverse order of acquisition.
        operationLock.unlock();
        dataLock.unlock();
    }
}
