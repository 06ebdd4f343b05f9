// Stand-in for the Kingdee Cosmic platform: follows a background task to its end, tells its page's callback, then stops following it.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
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
        if (view != null && jobFormInfo.getCloseCallBack() != null && jobFormInfo.getCloseCallBack().getPlugin() instanceof AbstractFormPlugin) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("taskinfo", JSON.toJSONString(ScheduleServiceHelper.queryTask(taskId)));
            ((AbstractFormPlugin) jobFormInfo.getCloseCallBack().getPlugin()).closedCallBack(
                    new ClosedCallBackEvent(view, jobFormInfo.getCloseCallBack().getActionId(), returnData));
        }
    }
}
