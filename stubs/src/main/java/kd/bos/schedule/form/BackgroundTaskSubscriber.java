// Stand-in for the Kingdee Cosmic platform: follows a background task to its end, tells its page's callback, then stops following it.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class BackgroundTaskSubscriber implements Runnable {
    private final JobFormInfo jobFormInfo;
    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext context, JobFormInfo jobFormInfo, String taskId) {
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        IFormView view = TaskClientProxy.remove(taskId);
        if (view != null) {
            JobForm.callBack(jobFormInfo, view, ScheduleServiceHelper.queryTask(taskId));
        }
    }
}
