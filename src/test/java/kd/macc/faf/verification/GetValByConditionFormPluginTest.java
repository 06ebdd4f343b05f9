/*
 * Tests the pa_valbycondition dialog, opened with an entity number and a field tree that
 * GetValByConditionFormPlugin.fieldNode builds for that entity. Each entry row needs a condition
 * and a formula. These are edited in child dialogs: faf_expression for the condition, and a
 * formula editor whose tips carry pa_formula. OK checks every row and returns the rows as a JSON
 * string that deserializes to CRValByConditions.
 */
package kd.macc.faf.verification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.botp.CRValByConditions;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.macc.faf.HostData;

class GetValByConditionFormPluginTest {

    private static FormView dialog(Host host, String entity) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pa_valbycondition");
        parameter.setCustomParam("entitynumber", entity);
        parameter.setCustomParam("treenodes", GetValByConditionFormPlugin.fieldNode(entity, false));
        return host.open(parameter);
    }

    @Test
    void rowsNeedAConditionAndAFormula() {
        Host host = HostData.host("/mapping-data.json");
        FormView view = dialog(host, "bd_material");

        // With no rows at all, OK is refused with a tip asking for value conditions.
        view.click("btnok");
        assertTrue(host.output().contains("pa_valbycondition: tip: 请录入取值条件。"));
        // A row with selecttype 1 but no condition or formula is refused. The tip numbers rows
        // from 1, so entry index 0 is named as row 1.
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("selecttype", "1", 0);
        view.click("btnok");
        assertTrue(host.output().contains("pa_valbycondition: tip: 第1行，请录入条件、取值公式。"));
    }

    @Test
    void conditionAndFormulaEditorsFillTheRow() {
        Host host = HostData.host("/mapping-data.json");
        FormView view = dialog(host, "bd_material");
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("selecttype", "1", 0);

        // The condition editor is faf_expression. Clicking number and the equal button, then
        // appending 'M001' to fexpression, gives the text returned as conditiondesc.
        view.click("conditiondesc", 0);
        FormView condition = host.current();
        assertEquals("faf_expression", condition.getEntityId());
        ((TreeView) condition.getControl("tv_fields")).click("number");
        condition.click("btnequal");
        condition.getModel().setValue("fexpression", condition.getModel().getValue("fexpression") + "'M001'");
        condition.click("btnok");
        view.click("formuladesc", 0);
        FormView formula = host.current();
        ((TreeView) formula.getControl("tv_fields")).click("name");
        // "name +" ends on an operator and is refused with an expression error. Backspace drops
        // the plus, and the second OK is accepted.
        formula.click("btnadd");
        formula.click("btnok");
        assertTrue(host.output().contains("pa_formula: error: 表达式错误。"));
        formula.click("backspace");
        formula.click("btnok");
        view.click("btnok");

        // The first item of the result holds the readable condition and formula texts, in the same
        // row order as the entry.
        CRValByConditions result = SerializationUtils.fromJsonString((String) view.getReturnData(), CRValByConditions.class);
        assertEquals("number = 'M001'", result.getItems().get(0).get("conditiondesc"));
        assertEquals("name", result.getItems().get(0).get("formuladesc"));
    }

    @Test
    void conditionF7OnAssistantDataOffersAllWithoutAModel() {
        Host host = HostData.host("/mapping-data.json");
        host.register(JSON.parseArray("[{\"number\": \"fafm_sales\", \"name\": \"销售\", \"type\": \"bill\","
                + " \"fields\": {\"region\": \"basedata:bos_assistantdata_detail|区域\"}}]"));
        // No analysismodel parameter is passed here, so the condition dialog's region lookup is
        // expected to offer all three assistant data records.
        FormView view = dialog(host, "fafm_sales");
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("selecttype", "1", 0);
        view.click("conditiondesc", 0);

        assertEquals(3, ((FilterGrid) host.current().getControl("ffiltergrid")).f7("region.number").size());
    }
}
