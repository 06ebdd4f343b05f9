/*
 * Drives the pa_syncdataschema form through a Host built from the /sync-data.json fixture, then
 * checks what the form builds and says. Each test opens the form with anaSystemId 1, chooses an
 * analysis model and a data source, and then reads the dimension and measure mapping entries, the
 * tips collected in host.output(), or the values that a dialog writes back into a row. In the
 * dialog tests, clicking a cell makes host.current() the opened dialog. The test acts on that
 * dialog and then reads the parent view's row again. The schema helper gives later tests a form
 * whose rows are already built, and column turns one entry column into a single string so that one
 * assertion covers every row.
 */
package kd.macc.faf.system;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.macc.faf.HostData;

class FAFSyncDataSchemaEditTest {

    /**
     * Sets analysismodel before datasource, the order the first test shows the form needs: with no
     * model chosen, the data source lookup offers nothing. Model 31 and source 41 are the pair
     * that the first test proves match.
     */
    private static FormView schema(Host host) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pa_syncdataschema");
        parameter.setCustomParam("anaSystemId", 1L);
        FormView view = host.open(parameter);
        view.getModel().setValue("analysismodel", 31L);
        view.getModel().setValue("datasource", 41L);
        return view;
    }

    /**
     * Each row gives one item in row order, so a row with an empty value leaves an empty item. For
     * example, "revenue,costamt," means three rows, and the last one has no field.
     */
    private static String column(IDataModel model, String entry, String field) {
        return model.getEntryEntity(entry).stream().map(row -> row.getString(field)).collect(Collectors.joining(","));
    }

    @Test
    void dataSourceMustSuitTheModelAndBuildsMatchedRows() {
        Host host = HostData.host("/sync-data.json");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pa_syncdataschema");
        parameter.setCustomParam("anaSystemId", 1L);
        FormView view = host.open(parameter);
        IDataModel model = view.getModel();
        // Opening with anaSystemId 1 is expected to fill bizapp by itself, here with the record
        // whose key is 9.
        assertEquals(9L, ((DynamicObject) model.getValue("bizapp")).getPkValue());

        // Before any analysis model is chosen, the data source lookup is expected to give null and
        // post a tip asking for the model first.
        assertNull(view.f7("datasource", -1));
        assertTrue(host.output().contains("pa_syncdataschema: tip: 请先选择分析模型。"));
        model.setValue("analysismodel", 31L);
        // Once model 31 is set, the lookup offers exactly one data source.
        List<DynamicObject> offered = view.f7("datasource", -1);
        assertEquals(1, offered.size());
        // Source 42 does not suit model 31, so the form posts a mismatch tip naming both records
        // and clears the field again, as the assertion below checks.
        model.setValue("datasource", 42L);
        assertTrue(host.output().contains("pa_syncdataschema: tip: 数据源“合并报表”与分析模型“销售分析”不匹配。"));
        assertNull(model.getValue("datasource"));

        // The matching source fills both entries: four dimension rows with their source fields,
        // and three measure rows of which only the last has no field.
        model.setValue("datasource", 41L);
        assertEquals("org,period,entry.remark,entry.grade", column(model, "dimensionmapentry", "dimensionfield"));
        assertEquals("revenue,costamt,", column(model, "measuremapentry", "measurefield"));
    }

    @Test
    void aCopyKeepsItsRowsAndAddsTheModelsRowsTheSourceLacks() {
        Host host = HostData.host("/sync-data.json");
        // Loads a saved schema 81 with one dimension row (dimension 12 mapped to org) and one
        // measure row (measure 21 mapped to revenue), so the copy can be compared with it.
        host.load(JSON.parseObject("{\"pa_syncdataschema\": [{\"id\": 81, \"number\": \"SS1\", \"model\": 1, \"analysismodel\": 31, \"datasource\": 41, "
                + "\"dimensionmapentry\": [{\"dimension\": 12, \"dimensionfield\": \"org\"}], \"measuremapentry\": [{\"measure\": 21, \"measurefield\": \"revenue\"}]}]}"));
        ListView list = host.list("pa_syncdataschema");
        list.select(Collections.singletonList(81L));

        // The copy opens as a new form, which becomes host.current().
        list.invokeOperation("copy");

        IDataModel model = host.current().getModel();
        // The copied org row stays first and keeps its field name. The model's other dimensions
        // are appended with blank names, unlike a fresh build from source 41, which fills their
        // fields.
        assertEquals("org,period,remark,grade", model.getEntryEntity("dimensionmapentry").stream()
                .map(row -> row.getDynamicObject("dimension").getString("number")).collect(Collectors.joining(",")));
        assertEquals("组织,,,", column(model, "dimensionmapentry", "dimensionfieldname"));
        // Likewise for measures: the kept row for revenue keeps its field, while the added cost
        // and qty rows stay blank.
        assertEquals("revenue,cost,qty", model.getEntryEntity("measuremapentry").stream()
                .map(row -> row.getDynamicObject("measure").getString("number")).collect(Collectors.joining(",")));
        assertEquals("revenue,,", column(model, "measuremapentry", "measurefield"));
    }

    @Test
    void aPeriodBalanceSourceClearsOnlyThePeriodRow() {
        Host host = HostData.host("/sync-data.json");
        // Source 43 has datasource_type "7" and an entity number, which is what this test sets
        // apart from source 41.
        host.load(JSON.parseObject("{\"pa_datasourceconfig\": [{\"id\": 43, \"number\": \"DS3\", \"name\": \"期间余额\", "
                + "\"datasource_type\": \"7\", \"entity_number\": \"src_bill\"}]}"));
        FormView view = schema(host);
        view.getModel().setValue("datasource", 43L);

        // Compared with source 41's "org,period,entry.remark,entry.grade", only the period row
        // loses its field.
        assertEquals("org,,entry.remark,entry.grade", column(view.getModel(), "dimensionmapentry", "dimensionfield"));
    }

    @Test
    void fieldDialogSetsTheSourceFieldOfTheRow() {
        Host host = HostData.host("/sync-data.json");
        FormView view = schema(host);

        // Clicking the field name cell of row 2 opens a field dialog with three rows. Choosing its
        // first row and pressing OK writes that field, billno, into the same row's dimensionfield.
        view.click("dimensionfieldname", 2);
        FormView dialog = host.current();
        assertEquals(3, dialog.getModel().getEntryRowCount("field_entry"));
        ((EntryGrid) dialog.getControl("field_entry")).selectRows(new int[]{0});
        dialog.click("btnok");

        assertEquals("billno", view.getModel().getValue("dimensionfield", 2));
    }

    @Test
    void voucherMeasureDialogOpensWithTheRowsFieldChosen() {
        Host host = HostData.host("/sync-data.json");
        // A data source with datasource_type "1" is loaded here, so that row 1 can be switched to
        // selecttype "3" and given the field amt.
        host.load(JSON.parseObject("{\"pa_datasourceconfig\": [{\"id\": 43, \"number\": \"DS3\", \"name\": \"业务凭证\", \"datasource_type\": \"1\"}]}"));
        FormView view = schema(host);
        view.getModel().setValue("datasource", 43L);
        view.getModel().setValue("selecttype", "3", 1);
        view.getModel().setValue("dimmeasurefield", "amt", 1);

        // The dialog is expected to open with the row's current field already selected, which here
        // is the dialog's first row.
        view.click("dimmeasurefieldname", 1);

        assertArrayEquals(new int[]{0}, ((EntryGrid) host.current().getControl("field_entry")).getSelectRows());
    }

    @Test
    void conditionDialogChecksIntegersAndReturnsTheFilterText() {
        Host host = HostData.host("/sync-data.json");
        FormView view = schema(host);
        // Opens the condition dialog for row 2 and fills its filter grid with a qty row of compare
        // type "67" and the value "abc".
        view.click("dimconditiondesc", 2);
        FormView dialog = host.current();
        FilterGrid grid = dialog.getControl("filtergridap");
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName("qty");
        row.setCompareType("67");
        row.setValue(Collections.singletonList(new FilterValue("abc")));
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(row);
        grid.SetValue(condition);

        dialog.click("btnok");
        // A non-integer value for qty is refused with a tip, and the dialog stays open, so the
        // value can be changed to 5 and OK pressed again.
        assertTrue(host.output().contains("faf_setconditiondialog: tip: 数量：“abc”不是整数。"), String.join("\n", host.output()));
        row.getValue().get(0).setValue("5");
        dialog.click("btnok");

        // The accepted condition comes back as readable text in the row, with qty named 数量 and
        // compare type 67 shown as 等于.
        assertEquals("数量 等于 5", view.getModel().getValue("dimconditiondesc", 2));

        // The dialog is reopened on the same row with a new filter: revenue, compare type "-1" and
        // an empty value list. It is expected to come back as 收入 为空, with no value needed.
        view.click("dimconditiondesc", 2);
        row.setFieldName("revenue");
        row.setCompareType("-1");
        row.setValue(new ArrayList<>());
        ((FilterGrid) host.current().getControl("filtergridap")).SetValue(condition);
        host.current().click("btnok");
        assertEquals("收入 为空", view.getModel().getValue("dimconditiondesc", 2), String.join("\n", host.output()));
    }

    @Test
    void enumDefaultValueNeedsAChoice() {
        Host host = HostData.host("/sync-data.json");
        FormView view = schema(host);
        // Setting dimensionselecttype "2" on row 3 makes the default value cell open the
        // pa_nonbasedata_select dialog instead of a base data lookup.
        view.getModel().setValue("dimensionselecttype", "2", 3);

        view.click("dimdefaultvaluename", 3);
        FormView dialog = host.current();
        // Pressing OK with no choice made is refused with a tip. After combofield is set to B, the
        // row gets both the value B and its display name 乙.
        dialog.click("btnok");
        assertTrue(host.output().contains("pa_nonbasedata_select: tip: 请至少选择一条数据。"));
        dialog.getModel().setValue("combofield", "B");
        dialog.click("btnok");

        assertEquals("B", view.getModel().getValue("dimdefaultvalue", 3));
        assertEquals("乙", view.getModel().getValue("dimdefaultvaluename", 3));
    }
}
