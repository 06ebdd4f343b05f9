/*
 * Carries the filters of a task query: a model id, task ids and status codes. TaskParamFactory
 * builds it from JSON text.
 */
package kd.macc.faf.management.bo.param.request;

import java.util.List;

/**
 * 任务管理服务查询任务（queryTask）的请求参数，条件为空时不按其过滤
 */
public class QueryTaskParam {
    private Long modelId;
    private List<Long> taskIds;
    /**
     * Holds TaskStatusEnum codes such as "0" or "3", not enum constant names.
     */
    private List<String> taskStatuses;

    /**
     * 分析模型ID
     */
    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    /**
     * 任务ID
     */
    public List<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    /**
     * 任务执行状态编码，见 TaskStatusEnum
     */
    public List<String> getTaskStatuses() {
        return taskStatuses;
    }

    public void setTaskStatuses(List<String> taskStatuses) {
        this.taskStatuses = taskStatuses;
    }
}
