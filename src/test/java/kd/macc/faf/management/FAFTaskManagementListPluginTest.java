/*
 * Tests the task management list "pa_taskmanagement" on model-data.json plus the tasks loaded by
 * tasks(). open() goes through the licence check, while bind() builds the list so tests can check
 * its filter and row output. The filter output lists, for each field, the offered id:name pairs
 * and then the selected values. Choosing an analysis system narrows the models, tasks and periods,
 * and choosing a model narrows the periods to its period type. Other tests check status marking
 * and the sub-task links to algox jobs.
 */
package kd.macc.faf.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.macc.faf.HostData;

class FAFTaskManagementListPluginTest {

    private static Host tasks() {
        Host host = HostData.host("/model-data.json");
        // Task 1 is in status "1" with two sub-tasks, the first carrying algo id J1 and the second
        // only uuid U2. Task 2 is in status "2". The job instance row has jobid J1, matching task
        // 1's first sub-task.
        host.load(JSON.parseObject("{\"pa_taskmanagement\": [{\"id\": 1, \"name\": \"同步任务\", \"anamodel\": 31, \"org\": 1, \"period\": 202, "
                + "\"execstatus\": \"1\", \"entryentity\": [{\"taskname\": \"汇总\", \"subtaskalgoid\": \"J1\"}, {\"taskname\": \"明细\", \"subtaskuuid\": \"U2\"}]}, "
                + "{\"id\": 2, \"name\": \"已完成\", \"anamodel\": 31, \"org\": 1, \"period\": 202, \"execstatus\": \"2\"}], "
                + "\"cbs_algox_jobinst\": [{\"id\": 5, \"jobid\": \"J1\", \"jobname\": \"U1\"}]}"));
        return host;
    }

    private static ListShowParameter taskList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("pa_taskmanagement");
        return parameter;
    }

    @Test
    void taskListIsLicensedAndOpeningRefuses() {
        Host host = tasks();
        // The refusal names the app "faf" and the form.
        host.open(taskList());

        assertTrue(host.output().contains("pa_taskmanagement: refused: 没有应用“faf”中“pa_taskmanagement”的许可，请联系管理员。"));
    }

    @Test
    void filtersOfferEnabledSystemsTheirPeriodModelsAndTheModelsPeriods() {
        Host host = tasks();
        ListView list = (ListView) host.bind(taskList());
        // System 1, model 31 and org 1 are preselected, while period 202 is offered with nothing
        // selected and createtime is empty.
        assertTrue(host.output().contains("pa_taskmanagement: filters anamodel.analysis_system.number [1:体系一] = [1]; "
                + "anamodel.number [31:销售分析, 33:成本分析] = [31]; org.number [1:总部, 2:分部] = [1]; period.number [202:2024年2期] = []; createtime [] = []; "));
        assertTrue(host.output().contains("pa_taskmanagement: rows [1 同步任务, 2 已完成]"));

        // The period F7 offers each period with its id, number and name.
        list.filterF7("period.number", "bd_period");
        assertTrue(host.output().contains("pa_taskmanagement: filter F7 period.number offers [202 2024-02 2024年2期]"));

        // Once the system filter is cleared, the model F7 cannot offer anything and only gives a
        // tip.
        list.search("anamodel.analysis_system.number", "");
        list.filterF7("anamodel.number", "pa_analysismodel");
        assertTrue(host.output().contains("pa_taskmanagement: tip: 请先选择对应的分析体系。"));
    }

    @Test
    void changingTheSystemTakesItsModelsTasksAndPeriods() {
        Host host = tasks();
        // System 2 has model 34 with period type 2 and model 35 with period type 1. Period 301 has
        // type 2, and task 3 is on model 34 in period 301.
        host.load(JSON.parseObject("{\"pa_anasystemsetting\": [{\"id\": 2, \"number\": \"S2\", \"name\": \"体系二\", \"enable\": true}], "
                + "\"bd_period_type\": [{\"id\": 2, \"number\": \"PT2\"}], \"bd_period\": [{\"id\": 301, \"number\": \"2025-01\", \"name\": \"2025年1期\", \"periodtype\": 2}], "
                + "\"pa_analysismodel\": [{\"id\": 34, \"number\": \"M4\", \"name\": \"费用分析\", \"analysis_system\": 2, \"enable\": \"1\", \"periodtype\": 2, "
                + "\"dimension_entry\": [{\"dimension\": 11, \"necessity_dim\": \"1\"}]}, {\"id\": 35, \"number\": \"M5\", \"name\": \"预算分析\", "
                + "\"analysis_system\": 2, \"enable\": \"1\", \"periodtype\": 1, \"dimension_entry\": [{\"dimension\": 11, \"necessity_dim\": \"1\"}]}], "
                + "\"pa_taskmanagement\": [{\"id\": 3, \"name\": \"费用任务\", \"anamodel\": 34, \"org\": 1, \"period\": 301}]}"));
        ListView list = (ListView) host.bind(taskList());
        list.search("anamodel.analysis_system.number", "2");
        // Both systems are offered; with 2 chosen, its models 34 and 35 replace 31 and 33, the
        // first one, 34, is selected, and only period 301 is offered.
        assertTrue(host.output().contains("pa_taskmanagement: filters anamodel.analysis_system.number [1:体系一, 2:体系二] = [2]; "
                + "anamodel.number [34:费用分析, 35:预算分析] = [34]; org.number [1:总部, 2:分部] = [1]; period.number [301:2025年1期] = []; createtime [] = []; "));
        assertTrue(host.output().contains("pa_taskmanagement: rows [3 费用任务]"));
        list.filterF7("period.number", "bd_period");
        assertTrue(host.output().contains("pa_taskmanagement: filter F7 period.number offers [301 2025-01 2025年1期]"));

        list.search("anamodel.number", "35");
        // Model 35 has period type 1, so the period list goes back to 202.
        assertTrue(host.output().stream().anyMatch(line -> line.contains("= [35]; org.number [1:总部, 2:分部] = [1]; period.number [202:2024年2期] = [];")));
    }

    @Test
    void periodFilterOffersTheModelsPeriodsByNumber() {
        Host host = tasks();
        // Period 201 shares period type 1 with 202; its number "2024-01" sorts before "2024-02",
        // so it is listed first.
        host.load(JSON.parseObject("{\"bd_period\": [{\"id\": 201, \"number\": \"2024-01\", \"name\": \"2024年1期\", \"periodtype\": 1}]}"));
        host.bind(taskList());

        assertTrue(host.output().contains("pa_taskmanagement: filters anamodel.analysis_system.number [1:体系一] = [1]; anamodel.number [31:销售分析, "
                + "33:成本分析] = [31]; org.number [1:总部, 2:分部] = [1]; period.number [201:2024年1期, 202:2024年2期] = []; createtime [] = []; "));
    }

    @Test
    void markFailedTakesOnlyOpenTasksAfterConfirming() {
        Host host = tasks();
        ListView list = (ListView) host.bind(taskList());
        list.select(Arrays.asList(1L, 2L));
        // Task 2 is in status "2", outside the two allowed statuses, so the whole selection is
        // refused with a tip.
        list.invokeOperation("mark_failed");
        assertTrue(host.output().contains("pa_taskmanagement: tip: 只能将执行状态为【待执行】和【执行中】的任务标记为执行失败。"));

        list.select(Arrays.asList(1L));
        list.invokeOperation("mark_failed");
        list.answer(MessageBoxResult.Yes);
        // After Yes, task 1's stored status becomes "3".
        assertEquals("3", Store.load("pa_taskmanagement", 1L).getString("execstatus"));
    }

    @Test
    void subTaskLinksOpenTheAlgoXJobOrSayItIsNone() {
        Host host = tasks();
        FormView task = host.open("pa_taskmanagement", 1L);
        EntryGrid subTasks = task.getControl("entryentity");
        // Row 0 has algo id J1, which matches the job instance, so it opens the monitor URL with
        // jobId J1. Row 1 has only a uuid and gives a tip instead.
        subTasks.hyperLink(0, "taskname");
        subTasks.hyperLink(1, "taskname");

        assertTrue(host.output().contains("pa_taskmanagement: opens url /algox/monitor/job?jobId=J1"));
        assertTrue(host.output().contains("pa_taskmanagement: tip: 该计算任务不是algox任务，暂不支持跳转查看计算任务详情。"));
    }
}
