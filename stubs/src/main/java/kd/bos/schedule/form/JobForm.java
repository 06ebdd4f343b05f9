// Stand-in for the Kingdee Cosmic platform: dispatches a job; here it runs at once and its callback hears the ended task.
package kd.bos.schedule.form;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    public static void dispatch(JobFormInfo info, IFormView view) {
        TaskInfo taskInfo = new TaskInfo();
        try {
            AbstractTask task = (AbstractTask) Class.forName(info.getJobInfo().getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), info.getJobInfo().getParams());
            taskInfo.setStatus("COMPLETED");
            taskInfo.setData(JSON.toJSONString(task.getLastFeedback() == null ? Collections.emptyMap() : task.getLastFeedback()));
        } catch (ReflectiveOperationException | RuntimeException e) {
            taskInfo.setStatus("FAILED");
            taskInfo.setData(JSON.toJSONString(Collections.singletonMap("msg", String.valueOf(e.getMessage()))));
        }
        ((FormView) view).record("job " + info.getJobInfo().getName() + " " + taskInfo.getStatus());
        if (info.getCloseCallBack() != null && info.getCloseCallBack().getPlugin() instanceof AbstractFormPlugin) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("taskinfo", JSON.toJSONString(taskInfo));
            ((AbstractFormPlugin) info.getCloseCallBack().getPlugin()).closedCallBack(
                    new ClosedCallBackEvent(view, info.getCloseCallBack().getActionId(), returnData));
        }
    }
}
