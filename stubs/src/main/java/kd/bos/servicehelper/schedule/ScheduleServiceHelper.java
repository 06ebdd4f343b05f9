// Stand-in for the Kingdee Cosmic platform: the scheduler's task states.
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.server.JobDispatcherProxy;

public class ScheduleServiceHelper {
    public static TaskInfo queryTask(String taskId) {
        return JobDispatcherProxy.query(taskId);
    }
}
