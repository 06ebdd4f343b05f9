/*
 * Tracks progress for one analysis system's upgrade task. getInstance fixes the total as the sum
 * of the expected counts of models in UPGRADING status. addAndGetProgress adds finished rows
 * atomically, so parallel model workers can report into one shared instance.
 */
package kd.macc.faf.asynctask.model;

import java.util.concurrent.atomic.AtomicInteger;

import kd.macc.faf.enums.ModelUpgradeStatusEnum;

/**
 * 模型数据升级的进度管理：按体系下升级中模型的预期升级总条数计算已完成的百分比（各模型并行累加）
 */
public class ModelUpgradeProcessManager {
    private final int totalCount;
    /**
     * Atomic because several model upgrades add their batch counts concurrently.
     */
    private final AtomicInteger finishedCount = new AtomicInteger();

    private ModelUpgradeProcessManager(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * 取体系升级任务的进度管理器
     * @param systemDTO 体系升级信息，总条数取其中升级中模型的预期升级条数之和
     * @return 进度管理器
     */
    public static ModelUpgradeProcessManager getInstance(ModelUpgradeSystemDTO systemDTO) {
        // The model list must be non-null, and models in any status other than UPGRADING add
        // nothing to the total.
        int total = systemDTO.getUpgradeModelDTOList().stream()
                .filter(model -> ModelUpgradeStatusEnum.UPGRADING == model.getUpgradeStatus())
                .mapToInt(ModelUpgradeModelDTO::getUpgradeTotalCount).sum();
        return new ModelUpgradeProcessManager(total);
    }

    /**
     * 累加已升级条数并取进度
     * @param count 本批升级的条数
     * @return 已完成的百分比，最多99（升级后的收尾完成时才为100）
     */
    public int addAndGetProgress(int count) {
        int finished = finishedCount.addAndGet(count);
        // Uses long arithmetic so finished*100 cannot overflow, and caps the result at 99. For a
        // total of 200, 150 finished rows gives 75 and 250 gives 99; a total of 0 always gives 99.
        return totalCount <= 0 ? 99 : (int) Math.min(99L, finished * 100L / totalCount);
    }
}
