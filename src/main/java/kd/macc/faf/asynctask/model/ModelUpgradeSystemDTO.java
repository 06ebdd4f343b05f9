/*
 * Mutable holder for one analysis system's upgrade: the system's identity, its background task ID
 * and the list of models to upgrade. ModelUpgradeProcessManager.getInstance reads that list to
 * size its progress total.
 */
package kd.macc.faf.asynctask.model;

import java.util.List;

/**
 * 一个分析体系的模型数据升级信息：体系、升级任务及其下待升级的模型
 */
public class ModelUpgradeSystemDTO {
    private Long systemId;
    private String systemNumber;
    private String systemName;
    private Long taskId;
    /**
     * getInstance streams this list directly, so it must be set before a progress manager is
     * created.
     */
    private List<ModelUpgradeModelDTO> upgradeModelDTOList;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getSystemNumber() {
        return systemNumber;
    }

    public void setSystemNumber(String systemNumber) {
        this.systemNumber = systemNumber;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    /**
     * 后台任务ID
     */
    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public List<ModelUpgradeModelDTO> getUpgradeModelDTOList() {
        return upgradeModelDTOList;
    }

    public void setUpgradeModelDTOList(List<ModelUpgradeModelDTO> upgradeModelDTOList) {
        this.upgradeModelDTOList = upgradeModelDTOList;
    }

    @Override
    public String toString() {
        // Prints each model through ModelUpgradeModelDTO.toString, so one log line covers the
        // whole system.
        return "{system=" + systemNumber + ", taskId=" + taskId + ", models=" + upgradeModelDTOList + "}";
    }
}
