// Stand-in for the Kingdee Cosmic platform: the scheduler runs a dispatched job's task in-process, to its end, and keeps its state by task id.
package kd.bos.schedule.server;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobDispatcherProxy implements JobDispatcher {
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    @Override
    public String dispatch(JobInfo jobInfo) {
        // Here the task ends before dispatch returns; in Cosmic the scheduler runs it later.
        TASKS.put(jobInfo.getTaskId(), run(jobInfo));
        return jobInfo.getTaskId();
    }

    /** Runs a job's task to its end: completed with its last feedback, or failed with the message. */
    public static TaskInfo run(JobInfo jobInfo) {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(jobInfo.getTaskId());
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), jobInfo.getParams());
            taskInfo.setStatus("COMPLETED");
            taskInfo.setData(JSON.toJSONString(task.getLastFeedback() == null ? Collections.emptyMap() : task.getLastFeedback()));
        } catch (ReflectiveOperationException | RuntimeException e) {
            taskInfo.setStatus("FAILED");
            taskInfo.setData(JSON.toJSONString(Collections.singletonMap("msg", String.valueOf(e.getMessage()))));
        }
        return taskInfo;
    }

    /** The state of a dispatched task, or null. */
    public static TaskInfo query(String taskId) {
        return TASKS.get(taskId);
    }
}
