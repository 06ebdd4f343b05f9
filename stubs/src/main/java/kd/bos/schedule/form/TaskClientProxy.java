// Stand-in for the Kingdee Cosmic platform: the background tasks a page follows; the page shows each one's state.
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;

public class TaskClientProxy {
    private static final Map<String, IFormView> TRACKED = new ConcurrentHashMap<>();

    public static boolean isExistTask(String taskId) {
        return TRACKED.containsKey(taskId);
    }

    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        TRACKED.put(taskInfo.getId(), view);
        ((FormView) view).record("background task " + jobFormInfo.getJobInfo().getName() + " " + taskInfo.getStatus()
                + " " + taskInfo.getData());
    }

    static IFormView remove(String taskId) {
        return TRACKED.remove(taskId);
    }
}
