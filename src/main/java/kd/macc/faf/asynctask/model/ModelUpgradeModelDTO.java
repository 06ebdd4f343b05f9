/*
 * Mutable holder for one analysis model's data upgrade. It carries the model's identity, its
 * summary table number and entity, the status and error text, expected and actual row counts, the
 * background task ID and the start and end times. ModelUpgradeProcessManager adds up
 * upgradeTotalCount for the models in UPGRADING status, and toString prints the counts as
 * actual/expected.
 */
package kd.macc.faf.asynctask.model;

import java.util.Date;

import kd.macc.faf.enums.ModelUpgradeStatusEnum;

/**
 * 单个分析模型的数据升级信息：模型、数据表、升级状态、预期与实际升级条数及起止时间
 */
public class ModelUpgradeModelDTO {
    private Long modelId;
    private String modelNumber;
    private String modelName;
    private String tableNumber;
    private String tableEntityNumber;
    /**
     * Null until set; only models in UPGRADING status count toward the progress total.
     */
    private ModelUpgradeStatusEnum upgradeStatus;
    /**
     * Error text kept for the model's upgrade; toString prints it next to the status.
     */
    private String upgradeErrorMessage;
    /**
     * Expected row count, which starts at 0, so a model whose count was never set adds nothing to
     * the progress total.
     */
    private int upgradeTotalCount;
    /**
     * Actual row count, printed before the slash in toString.
     */
    private int upgradeCountInFact;
    /**
     * Background task ID kept per model.
     */
    private Long taskId;
    /**
     * Start time of this model's upgrade.
     */
    private Date startTime;
    /**
     * End time of this model's upgrade.
     */
    private Date endTime;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    /**
     * 汇总表的数据表编码（物理表名）
     */
    public String getTableNumber() {
        return tableNumber;
    }

    public void setTableNumber(String tableNumber) {
        this.tableNumber = tableNumber;
    }

    /**
     * 汇总表的实体标识，明细表为其加 _d
     */
    public String getTableEntityNumber() {
        return tableEntityNumber;
    }

    public void setTableEntityNumber(String tableEntityNumber) {
        this.tableEntityNumber = tableEntityNumber;
    }

    public ModelUpgradeStatusEnum getUpgradeStatus() {
        return upgradeStatus;
    }

    public void setUpgradeStatus(ModelUpgradeStatusEnum upgradeStatus) {
        this.upgradeStatus = upgradeStatus;
    }

    public String getUpgradeErrorMessage() {
        return upgradeErrorMessage;
    }

    public void setUpgradeErrorMessage(String upgradeErrorMessage) {
        this.upgradeErrorMessage = upgradeErrorMessage;
    }

    /**
     * 预期升级条数：汇总表中明细状态的数据条数
     */
    public int getUpgradeTotalCount() {
        return upgradeTotalCount;
    }

    public void setUpgradeTotalCount(int upgradeTotalCount) {
        this.upgradeTotalCount = upgradeTotalCount;
    }

    /**
     * 实际升级条数：明细表的数据条数
     */
    public int getUpgradeCountInFact() {
        return upgradeCountInFact;
    }

    public void setUpgradeCountInFact(int upgradeCountInFact) {
        this.upgradeCountInFact = upgradeCountInFact;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        // For example, 80 rows in the detail table out of 100 expected prints as count=80/100.
        return "{model=" + modelNumber + ", table=" + tableNumber + ", status=" + upgradeStatus
                + ", count=" + upgradeCountInFact + "/" + upgradeTotalCount + ", error=" + upgradeErrorMessage + "}";
    }
}
