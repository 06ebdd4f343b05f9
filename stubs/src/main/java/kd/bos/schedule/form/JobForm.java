// Stand-in for the Kingdee Cosmic platform: dispatches a job; here it runs at once and its callback hears the ended task.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.server.JobDispatcherProxy;

public class JobForm {
    public static void dispatch(JobFormInfo info, IFormView view) {
        // Here the job ends before dispatch returns; Cosmic runs it in the background.
        TaskInfo taskInfo = JobDispatcherProxy.run(info.getJobInfo());
        ((FormView) view).record("job " + info.getJobInfo().getName() + " " + taskInfo.getStatus());
        callBack(info, view, taskInfo);
    }

    /** The job's close callback hears the ended task. */
    static void callBack(JobFormInfo info, IFormView view, TaskInfo taskInfo) {
        if (info.getCloseCallBack() != null && info.getCloseCallBack().getPlugin() instanceof AbstractFormPlugin) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("taskinfo", JSON.toJSONString(taskInfo));
            ((AbstractFormPlugin) info.getCloseCallBack().getPlugin()).closedCallBack(
                    new ClosedCallBackEvent(view, info.getCloseCallBack().getActionId(), returnData));
        }
    }
}
