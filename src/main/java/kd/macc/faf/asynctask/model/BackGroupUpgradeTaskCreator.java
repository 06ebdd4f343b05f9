/*
 * Starts one realtime background job per analysis system to upgrade that system's models, and
 * attaches each job to the calling form so its progress is monitored.
 * createBackGroundModelUpgradeTask loads all system records in one cached batch and builds a
 * JobFormInfo per map entry with createJobFormInfoBySystem. It passes each one to
 * dispatchAndDoBackgroundTask, which dispatches the job and, unless a client task with that id
 * already exists, registers it with the view and starts a BackgroundTaskSubscriber on a one-off
 * thread. Each job runs ModelUpgradeProcessTask with the system id, model ids, task id and
 * language as parameters.
 */
package kd.macc.faf.asynctask.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 模型升级后台任务创建器
 *
 */
public class BackGroupUpgradeTaskCreator {

    /**
     * 创建模型升级后台任务
     *
     * @param view                        视图
     * @param toUpgradeSystemModelsMap    分析体系ID与待升级模型ID列表的映射
     */
    public static void createBackGroundModelUpgradeTask(IFormView view, Map<Long, List<Long>> toUpgradeSystemModelsMap) {
        // 根据系统批量创建后台任务。
        Map<Object, DynamicObject> systemIdMap = BusinessDataServiceHelper.loadFromCache(toUpgradeSystemModelsMap.keySet()
                        .toArray(),
                "pa_anasystemsetting");
        // Each map key yields its own job. A system id with no loaded record gives a null record,
        // and createJobFormInfoBySystem then throws on getString.
        for (Map.Entry<Long, List<Long>> systemIdAndModelIdsEntry : toUpgradeSystemModelsMap.entrySet()) {
            Long systemId = systemIdAndModelIdsEntry.getKey();
            List<Long> modelIdsOfSystem = systemIdAndModelIdsEntry.getValue();
            // 创建JobInfo
            JobFormInfo jobFormInfo = createJobFormInfoBySystem(view, systemIdMap.get(systemId), modelIdsOfSystem);
            // 下发后台任务及后台执行
            dispatchAndDoBackgroundTask(view, jobFormInfo);
        }
    }

    /**
     * 根据系统创建后台任务描述器
     *
     * @param view               视图
     * @param systemDyObj        系统动态对象
     * @param modelIdsOfSystem   该系统下待升级的模型ID
     * @return 后台任务描述器jobFormInfo
     */
    private static JobFormInfo createJobFormInfoBySystem(IFormView view, DynamicObject systemDyObj, List<Long> modelIdsOfSystem) {

        // 构造JobInfo对象
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        // The job id is a random UUID, while the task id is a separate global long id. The task id
        // is what the monitoring code queries and tracks.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskId(String.valueOf(DB.genGlobalLongId()));
        jobInfo.setAppId("faf");
        jobInfo.setJobType(JobType.REALTIME);
        // Number and name come from the system record, so each job is labelled by its analysis
        // system.
        jobInfo.setNumber(systemDyObj.getString("number"));
        jobInfo.setName(systemDyObj.getString("name"));
        jobInfo.setTaskClassname(ModelUpgradeProcessTask.class.getName());

        // The task class set above receives these entries as its job parameters, with task_id
        // matching the task id the monitor follows.
        HashMap<String, Object> jobInfoParam = new HashMap<>();
        jobInfoParam.put("task_id", jobInfo.getTaskId());
        jobInfoParam.put("ana_system_id", systemDyObj.getLong("id"));
        jobInfoParam.put("ana_model_ids", modelIdsOfSystem);
        jobInfoParam.put("lang", RequestContext.get().getLang().toString()); // 将lang代入后台任务
        jobInfo.setParams(jobInfoParam);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCanBackground(true);
        // Parent and root page ids tie the job to the form that started it, the same view later
        // given to TaskClientProxy.addTask.
        jobFormInfo.setParentPageId(view.getPageId());
        jobFormInfo.setRootPageId(view.getFormShowParameter().getRootPageId());

        return jobFormInfo;
    }

    private static void dispatchAndDoBackgroundTask(IFormView view, JobFormInfo jobFormInfo) {
        // 下发后台任务
        JobDispatcher jobDispatcher = new JobDispatcherProxy();
        jobDispatcher.dispatch(jobFormInfo.getJobInfo());

        // 开启后台监控 BackgroundTaskSubscriber
        String taskId = jobFormInfo.getJobInfo().getTaskId();
        // Queried right after dispatch, so the client proxy is given the task's current state.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);

        // Skips a task id that is already registered, so no second subscriber thread is started
        // for it.
        if (!TaskClientProxy.isExistTask(taskId)) {
            TaskClientProxy.addTask(view, jobFormInfo, taskInfo);
            BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
            // The subscriber runs on a pool thread, so this call returns without waiting for the
            // job.
            ThreadPools.executeOnce("FAFModelUpgrade-background-monitor", subscriber);
        }
    }
}
