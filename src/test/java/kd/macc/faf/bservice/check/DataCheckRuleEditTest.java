/*
 * Tests the data-check rule form and its list. Condition rows need a model and stop at twenty, and
 * changing the system asks before clearing rows. Saving a new rule locks only its number, and the
 * condition text comes back from faf_setconditiondialog. Manual execution from the list opens
 * faf_datacheckexec only for a rule the list accepts. rule(host) binds a new bill, the way the
 * edit-plugin test shows a form opening where a plain open is refused.
 */
package kd.macc.faf.bservice.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.macc.faf.HostData;
import kd.macc.faf.dto.TagTextFiledData;

class DataCheckRuleEditTest {

    private static FormView rule(Host host) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("faf_datacheckrule");
        return host.bind(parameter);
    }

    @Test
    void conditionRowsAreLimitedToTwentyAndNeedAModel() {
        Host host = HostData.host();
        FormView view = rule(host);
        view.click("checkconditiondesc");
        assertTrue(host.output().contains("faf_datacheckrule: tip: 请先选择“分析模型”。"));

        // The loop runs newentry 21 times; the twenty-first call is refused with a tip, leaving
        // exactly 20 rows.
        for (int i = 0; i < 21; i++) {
            view.invokeOperation("newentry");
        }
        assertEquals(20, view.getModel().getEntryRowCount("entryentity"));
        assertTrue(host.output().contains("faf_datacheckrule: tip: 规则信息分录中只允许添加20行校验条件。"));
    }

    @Test
    void changingTheSystemWithConditionRowsConfirmsBeforeClearingThem() {
        Host host = HostData.host();
        FormView view = rule(host);
        view.getModel().setValue("system", 1L);
        view.getModel().setValue("model", 10L);
        view.invokeOperation("newentry");
        // Because a condition row exists, switching to system 2 asks first. Answering No must keep
        // system 1 and the row.
        view.getModel().setValue("system", 2L);
        assertTrue(host.output().contains("faf_datacheckrule: confirm: 切换分析体系或分析模型会清空规则信息的配置内容，是否继续？ YesNo"), host.output().toString());

        view.answer(kd.bos.form.MessageBoxResult.No);
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("system")).getPkValue());
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void aSavedNewRuleLocksOnlyItsNumber() {
        Host host = HostData.host();
        FormView view = rule(host);
        view.getModel().setValue("number", "R9");
        view.getModel().setValue("system", 1L);
        view.getModel().setValue("model", 10L);
        // After a new rule is saved, only number is disabled; the output must not show system,
        // model and runmode being disabled together.
        view.invokeOperation("save");

        assertTrue(host.output().contains("faf_datacheckrule: enable false [number]"));
        assertFalse(host.output().contains("faf_datacheckrule: enable false [system, model, runmode]"));
    }

    @Test
    void conditionComesFromTheConditionDialog() {
        // This test loads model-data, the resource that model 31 and the upgrade tests' model
        // records come from.
        Host host = HostData.host("/model-data.json");
        FormView view = rule(host);
        view.getModel().setValue("system", 1L);
        view.getModel().setValue("model", 31L);
        view.invokeOperation("newentry");
        view.click("checkconditiondesc");
        FormView dialog = host.current();
        assertEquals("faf_setconditiondialog", dialog.getEntityId());
        // The data returned names the target fields checkconditiondesc and checkcondition_tag. The
        // test expects its text to land in checkconditiondesc of row 0.
        TagTextFiledData data = new TagTextFiledData("checkconditiondesc", "checkcondition_tag");
        data.setText("期间 = 2024-02");
        data.setValue("{\"filterRow\": []}");
        dialog.returnDataToParent(data);
        dialog.close();

        assertEquals("期间 = 2024-02", view.getModel().getValue("checkconditiondesc", 0));
    }

    @Test
    void manualRunFromTheListOpensTheExecutionFormWhichChecksItsChoices() {
        Host host = HostData.host();
        ListView list = host.list("faf_datacheckrule");
        // Rule 100 is refused for a manual run with a tip. Rule 102, loaded enabled with runmode
        // "1", opens the execution form.
        list.select(Arrays.asList(100L));
        list.invokeOperation("execbyhand");
        assertTrue(host.output().contains("faf_datacheckrule: tip: 只能选择状态为可用的非数据补录后自动执行的规则进行手工执行，请重新选择数据。"));

        host.load(JSON.parseObject("{\"faf_datacheckrule\": [{\"id\": 102, \"number\": \"R3\", \"name\": \"规则三\", "
                + "\"system\": 1, \"model\": 10, \"enable\": true, \"runmode\": \"1\"}]}"));
        list.refresh();
        list.select(Arrays.asList(102L));
        list.invokeOperation("execbyhand");
        FormView exec = host.current();
        assertEquals("faf_datacheckexec", exec.getEntityId());
        // Confirming the execution form without an organisation or period gives a tip.
        exec.click("btnok");
        assertTrue(host.output().contains("faf_datacheckexec: tip: 请选择检查组织和检查期间。"));
    }
}
