/*
 * Tests the task-callback handling of AbstractTaskCallBackPlugin through a small subclass.
 * Clicking btnrun opens test_progress with close callback "task". runTask then makes that form
 * return a taskinfo JSON and close. The subclass forwards closedCallBack to taskCallBack(e) and
 * shows the success flag it is handed, so each test can check two things: the notice the base
 * class produced and the success value passed on. Output lines are prefixed with the form that
 * produced them.
 */
package kd.macc.faf.absplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

class AbstractTaskCallBackPluginTest {

    /** 打开任务进度页面并在关闭时处理任务回传的插件 */
    public static class TaskPlugin extends AbstractTaskCallBackPlugin {
        @Override
        public void registerListener(EventObject e) {
            addClickListeners("btnrun");
        }

        @Override
        public void click(EventObject evt) {
            FormShowParameter progress = new FormShowParameter();
            progress.setFormId("test_progress");
            progress.setCloseCallBack(new CloseCallBack(this, "task"));
            getView().showForm(progress);
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            taskCallBack(e);
        }

        @Override
        public void taskCallBack(boolean success, ClosedCallBackEvent e) {
            getView().showMessage("success=" + success);
        }
    }

    /**
     * Runs one task round. taskinfo is a JSON string holding status and data, and data is itself a
     * JSON-encoded string. The result is returned under the key taskinfo before the progress form
     * closes; this is the nesting the callback under test receives.
     */
    private static Host runTask(String status, Map<String, Object> data) {
        Host host = new Host();
        FormView view = host.open("test_taskform");
        view.click("btnrun");
        Map<String, Object> taskInfo = new HashMap<>();
        taskInfo.put("status", status);
        taskInfo.put("data", JSON.toJSONString(data));
        host.current().returnDataToParent(Collections.singletonMap("taskinfo", JSON.toJSONString(taskInfo)));
        host.current().close();
        return host;
    }

    /**
     * showTime 3000 appears in the output as "(3000 ms)" on a success notice. msgType chooses the
     * kind of notice the tests below expect: successNotice, errorNotice or showMess.
     */
    private static Map<String, Object> data(String msgType, boolean success) {
        Map<String, Object> data = new HashMap<>();
        data.put("msg", "抽数完成");
        data.put("msgType", msgType);
        data.put("showTime", 3000);
        data.put("success", success);
        return data;
    }

    @Test
    void endedTaskShowsItsNoticeAndHandsOnSuccess() {
        Host host = runTask("COMPLETED", data("successNotice", true));

        assertTrue(host.output().contains("test_taskform: success: 抽数完成 (3000 ms)"));
        assertTrue(host.output().contains("test_taskform: message: success=true"));
    }

    @Test
    void failedTaskShowsErrorNoticeOrMessageBox() {
        Host error = runTask("FAILED", data("errorNotice", false));
        assertTrue(error.output().contains("test_taskform: error: 抽数完成"));
        assertTrue(error.output().contains("test_taskform: message: success=false"));

        // A FAILED task whose msgType is showMess is expected to show a plain message instead of
        // an error notice.
        Host message = runTask("FAILED", data("showMess", false));
        assertTrue(message.output().contains("test_taskform: message: 抽数完成"));
    }

    @Test
    void taskNotEndedShowsNothing() {
        Host host = runTask("RUNNING", data("successNotice", true));

        // With status RUNNING the last output line is only the progress form closing, so neither a
        // notice nor the taskCallBack message follows it.
        assertEquals("test_progress: closed", host.output().get(host.output().size() - 1));
    }
}
