/*
 * Turns the return data of a closed background-task form into a user notification, then hands the
 * outcome to a subclass. taskCallBack(ClosedCallBackEvent) expects a Map that holds a JSON
 * TaskInfo under "taskinfo". Only when that task has ended does it parse the task's data JSON,
 * show msg according to msgType, and call the abstract taskCallBack(boolean, event) with the
 * "success" flag. Non-map return data, a missing or blank "taskinfo", or an unfinished task ends
 * the method without calling the subclass.
 */
package kd.macc.faf.absplugin;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.TaskInfo;

/**
 * 处理后台任务回传的通用信息（提示信息）
 * 如果需要处理后台回传逻辑，继承此插件
 */
public abstract class AbstractTaskCallBackPlugin extends AbstractFormPlugin {

    /**
     * 处理后台任务通用回传逻辑
     * @param e 回传事件
     */
    public void taskCallBack(ClosedCallBackEvent e){
        Object customData = e.getReturnData();
        if (customData instanceof Map) {
            Map<String,Object> result = (Map<String,Object>)customData;
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    // Tasks still running are ignored, so the subclass hook runs only once the
                    // task reports its end.
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        // The task's data string must itself be JSON, and its msg, msgType,
                        // showTime and success entries drive everything below.
                        Map<String, Object> dataMap = SerializationUtils.fromJsonString(data, Map.class);
                        IFormView view = this.getView();
                        // String.valueOf turns an absent msg or msgType into the text "null". For
                        // msgType that falls to the default branch, so no message is shown.
                        String msg = String.valueOf(dataMap.get("msg"));
                        String msgType =  String.valueOf(dataMap.get("msgType"));
                        switch (msgType) {
                            case "successNotice":
                                // The cast requires showTime to have been deserialized as an
                                // Integer.
                                Integer showTime = (Integer) dataMap.get("showTime");
                                view.showSuccessNotification(msg,showTime);
                                break;
                            case "errorNotice":
                                view.showErrorNotification(msg);
                                break;
                            case "showMess":
                                view.showMessage(msg);
                                break;
                            default:
                                break;
                        }
                        // Runs after any notification for every ended task, whatever the msgType.
                        // Unboxing the Boolean throws if the data has no success entry.
                        taskCallBack((Boolean)dataMap.get("success"),e);
                    }
                }
            }
        }
    }

    /**
     * 处理后台任务回传逻辑
     * @param success 任务是否成功
     * @param e 回传事件
     */
    public abstract void taskCallBack(boolean success,ClosedCallBackEvent e);

}
