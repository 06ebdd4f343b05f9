/*
 * Offers two operations on pa_taskmanagement records, each wrapping its outcome in
 * GenericServiceResult so that a RuntimeException returns as an unsuccessful result carrying its
 * message instead of propagating. queryTask turns a parsed QueryTaskParam into up to three
 * optional filters and loads the matching tasks. manualFail loads the given tasks that are still
 * to-do or processing, sets them to failed and saves them in one call.
 */
package kd.macc.faf.management.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.enums.TaskStatusEnum;
import kd.macc.faf.management.factory.TaskParamFactory;

/**
 * 任务管理服务（macc.faf.TaskManagementService）：查询分析任务、手工标记任务执行失败
 */
public class TaskManagementServiceImpl {

    // 分析任务实体
    private static final String ENTITY_TASK = "pa_taskmanagement";
    private static final String FIELD_ID = "id";
    private static final String FIELD_MODEL = "anamodel";
    private static final String FIELD_EXEC_STATUS = "execstatus";

    /**
     * 查询分析任务
     * @param json 查询参数 QueryTaskParam 的JSON文本：任务ID、分析模型ID、执行状态，为空的条件不过滤
     * @return 成功时数据为符合条件的任务；出错时不成功，信息为原因
     */
    public GenericServiceResult<DynamicObject[]> queryTask(String json) {
        try {
            // The JSON is parsed through TaskParamFactory for the QUERY operation, and the result
            // is cast to QueryTaskParam.
            QueryTaskParam param = (QueryTaskParam) TaskParamFactory.get(TaskOptTypeEnum.QUERY, json);
            // Each filter is added only when its condition is non-null and, for lists, non-empty,
            // so an absent condition does not narrow the query.
            List<QFilter> filters = new ArrayList<>(3);
            if (param.getTaskIds() != null && !param.getTaskIds().isEmpty()) {
                filters.add(new QFilter(FIELD_ID, QCP.in, param.getTaskIds()));
            }
            if (param.getModelId() != null) {
                filters.add(new QFilter(FIELD_MODEL, QCP.equals, param.getModelId()));
            }
            if (param.getTaskStatuses() != null && !param.getTaskStatuses().isEmpty()) {
                filters.add(new QFilter(FIELD_EXEC_STATUS, QCP.in, param.getTaskStatuses()));
            }
            DynamicObject[] tasks = BusinessDataServiceHelper.loadFromCache(ENTITY_TASK, filters.toArray(new QFilter[0]))
                    .values().toArray(new DynamicObject[0]);
            return new GenericServiceResult<>(Boolean.TRUE, tasks, null);
        } catch (RuntimeException e) {
            // The message is that of the exception and may be null; the data is always null on
            // failure.
            return new GenericServiceResult<>(Boolean.FALSE, null, e.getMessage());
        }
    }

    /**
     * 把待执行、执行中的任务标记为执行失败（其余任务不变）
     * @param taskIds 任务ID
     * @return 成功时数据为标记的任务数；出错时不成功，信息为原因
     */
    public GenericServiceResult<Integer> manualFail(List<Long> taskIds) {
        try {
            // The status filter leaves tasks in any other status untouched: with three IDs of
            // which one is already failed, only two are loaded and marked.
            QFilter filter = new QFilter(FIELD_ID, QCP.in, taskIds).and(new QFilter(FIELD_EXEC_STATUS, QCP.in,
                    new String[]{TaskStatusEnum.TODO.getCode(), TaskStatusEnum.PROCESSING.getCode()}));
            DynamicObject[] tasks = BusinessDataServiceHelper.loadFromCache(ENTITY_TASK, filter.toArray())
                    .values().toArray(new DynamicObject[0]);
            for (DynamicObject task : tasks) {
                task.set(FIELD_EXEC_STATUS, TaskStatusEnum.FAIL.getCode());
            }
            // All loaded tasks are saved in a single call after their status is changed in memory.
            SaveServiceHelper.save(tasks);
            // The count is the number of tasks loaded, which equals the number marked as failed.
            return new GenericServiceResult<>(Boolean.TRUE, tasks.length, null);
        } catch (RuntimeException e) {
            return new GenericServiceResult<>(Boolean.FALSE, null, e.getMessage());
        }
    }
}
