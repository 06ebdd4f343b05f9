/*
 * Drives the analysis model edit form and its list. It covers the dimension and measure entries,
 * app-parameter limits, field popups, creating, rebuilding and dropping model tables, list
 * operations, and imports into the generated detail entities. Every test builds its own host from
 * the model fixture and may add rows with host.load. It then opens a model through model, with a
 * pk, or null for a new model, and an analysis_system parameter, or opens the list of system 1
 * through modelList. Table and entity effects are checked through EntityMetadataCache, MetadataDao
 * and Store.
 */
package kd.macc.faf.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.macc.faf.HostData;
import kd.macc.faf.helper.DLockHelper;

class FAFAnalysisModelEditTest {

    /**
     * A null pk opens a new model; a null system leaves the system unset, which the mistakes test
     * relies on.
     */
    private static FormView model(Host host, Long pk, Long system) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pa_analysismodel");
        parameter.setPkId(pk);
        parameter.setCustomParam("analysis_system", system);
        return host.open(parameter);
    }

    /**
     * Opens the model list for analysis system 1 through the anaSystemId custom parameter.
     */
    private static ListView modelList(Host host) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("pa_analysismodel");
        parameter.setCustomParam("anaSystemId", 1L);
        return (ListView) host.open(parameter);
    }

    /**
     * Two dimensions picked from the F7 are not enough to save: row 1 first has no field, and
     * saving only succeeds once both rows have field_number_tag set.
     */
    @Test
    void newModelTakesDimensionsFromTheF7AndSaveAsksForTheirFields() {
        Host host = HostData.host("/model-data.json");
        FormView view = model(host, null, 1L);
        view.itemClick("dim_advcontool", "add_dim");
        ListView dimensions = (ListView) host.current();
        dimensions.select(Arrays.asList(12L, 11L));
        dimensions.returnDataToParent(dimensions.getSelectedRows());
        dimensions.close();
        view.getModel().setValue("number", "M9");
        view.getModel().setValue("name", "新模型");

        view.invokeOperation("save");
        assertTrue(host.output().contains("pa_analysismodel: tip: 第1行请选择字段。"));
        view.getModel().setValue("field_number_tag", "number", 0);
        view.getModel().setValue("field_number_tag", "number", 1);
        view.invokeOperation("save");

        // The id is read back from the model because it is assigned by the save.
        Object pk = view.getModel().getValue("id");
        assertEquals(2, Store.load("pa_analysismodel", pk).getDynamicObjectCollection("dimension_entry").size());
    }

    /** Picks rows in the F7 list that a toolbar item of the model opened. */
    private static void pick(Host host, FormView view, String toolbar, String item, Long... ids) {
        // The F7 list is expected to be the current form right after the toolbar click.
        view.itemClick(toolbar, item);
        ListView list = (ListView) host.current();
        // The cast makes Arrays.asList build a List of Object from the Long varargs.
        list.select(Arrays.asList((Object[]) ids));
        list.returnDataToParent(list.getSelectedRows());
        list.close();
    }

    /**
     * With both app parameters set to "1", picking two dimensions and two measures exceeds each
     * limit, and the whole pick is refused rather than trimmed, leaving 0 rows.
     */
    @Test
    void appParametersLimitTheDimensionsAndMeasures() {
        Host host = HostData.host("/model-data.json");
        host.load(JSON.parseObject("{\"bos_appparam\": [{\"id\": 1, \"app\": \"faf\", \"key\": \"dimension_numb\", \"value\": \"1\"},"
                + " {\"id\": 2, \"app\": \"faf\", \"key\": \"measure_numb\", \"value\": \"1\"}]}"));
        FormView view = model(host, null, 1L);
        pick(host, view, "dim_advcontool", "add_dim", 12L, 11L);
        pick(host, view, "measure_advcontool", "add_measure", 21L, 23L);

        assertTrue(host.output().contains("pa_analysismodel: tip: 分析模型只允许添加1个维度。"));
        assertTrue(host.output().contains("pa_analysismodel: tip: 分析模型只允许添加1个度量。"));
        assertEquals(0, view.getModel().getEntryRowCount("dimension_entry") + view.getModel().getEntryRowCount("measure_entry"));
    }

    /**
     * Redefines dimension 12 as the default org dimension, which must get necessity "0" on its row
     * when picked.
     */
    @Test
    void aDefaultOrgDimensionGetsTheOrgNecessity() {
        Host host = HostData.host("/model-data.json");
        host.load(JSON.parseObject("{\"pa_dimension\": [{\"id\": 12, \"number\": \"org\", \"name\": \"组织\", \"system\": 1, "
                + "\"dimensiontype\": \"1\", \"systemsource\": \"1\", \"isdefault\": true}]}"));
        FormView view = model(host, null, 1L);
        pick(host, view, "dim_advcontool", "add_dim", 12L);

        assertEquals("0", view.getModel().getValue("necessity_dim", 0));
    }

    /**
     * Dimensions 13 and 14 come from source systems "2" and "3"; mixing two sources is refused and
     * adds no row.
     */
    @Test
    void dimensionsOfTwoSourceSystemsAreRefused() {
        Host host = HostData.host("/model-data.json");
        host.load(JSON.parseObject("{\"pa_dimension\": [{\"id\": 13, \"number\": \"entity\", \"name\": \"合并组织\", \"system\": 1, "
                + "\"dimensiontype\": \"1\", \"systemsource\": \"2\"}, {\"id\": 14, \"number\": \"version\", \"name\": \"预算版本\", "
                + "\"system\": 1, \"dimensiontype\": \"1\", \"systemsource\": \"3\"}]}"));
        FormView view = model(host, null, 1L);
        pick(host, view, "dim_advcontool", "add_dim", 13L, 14L);

        assertTrue(host.output().contains("pa_analysismodel: tip: 已选维度/度量对应多个来源体系，请重新选择。"));
        assertEquals(0, view.getModel().getEntryRowCount("dimension_entry"));
    }

    /**
     * Row 1's field popup offers number and name with their captions; the returned map fills
     * field_name with the captions and field_number_tag with the keys, both comma-joined in map
     * order.
     */
    @Test
    void fieldNamePopupOffersTheDimensionFieldsAndFillsTheRow() {
        Host host = HostData.host("/model-data.json");
        FormView view = model(host, 33L, null);
        view.click("field_name", 1);
        FormView popup = host.current();
        assertEquals("pa_fieldselectpopup", popup.getEntityId());
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("number", "编码");
        fields.put("name", "名称");
        assertEquals(fields, popup.getFormShowParameter().getCustomParam("param_available_field"));
        popup.returnDataToParent(fields);
        popup.close();

        assertEquals("编码,名称", view.getModel().getValue("field_name", 1));
        assertEquals("number,name", view.getModel().getValue("field_number_tag", 1));
    }

    /**
     * Setting necessity "0" on row 1 clears the same value from row 0, so one row at most holds a
     * given necessity.
     */
    @Test
    void aNecessityTakenByAnotherRowIsClearedThere() {
        Host host = HostData.host("/model-data.json");
        FormView view = model(host, 33L, null);
        view.getModel().setValue("necessity_dim", "0", 1);

        assertEquals("0", view.getModel().getValue("necessity_dim", 1));
        assertEquals("", view.getModel().getValue("necessity_dim", 0));
    }

    /**
     * Clearing the analysis system empties both the dimension and the measure entry.
     */
    @Test
    void changingTheSystemEmptiesBothEntries() {
        Host host = HostData.host("/model-data.json");
        FormView view = model(host, 33L, null);
        view.getModel().setValue("analysis_system", null);

        assertEquals(0, view.getModel().getEntryRowCount("dimension_entry"));
        assertEquals(0, view.getModel().getEntryRowCount("measure_entry"));
    }

    /**
     * The preview lists the chosen fields per dimension (number then name, for org and for period)
     * followed by the measure name.
     */
    @Test
    void previewShowsTheChosenFieldsOfEachDimensionAndMeasure() {
        Host host = HostData.host("/model-data.json");
        model(host, 33L, null).itemClick("tbmain", "preview_model");

        FormView preview = host.current();
        assertEquals("pa_preview_model", preview.getEntityId());
        assertEquals(Arrays.asList("组织编号", "组织名称", "期间编号", "期间名称", "金额"),
                preview.getFormShowParameter().getCustomParam("had_selectField"));
    }

    /**
     * Model 33's period type comes from the group of its period dimension, here id 1.
     */
    @Test
    void thePeriodDimensionsGroupGivesThePeriodType() {
        Host host = HostData.host("/model-data.json");
        FormView view = model(host, 33L, null);

        assertEquals(1L, ((DynamicObject) view.getModel().getValue("periodtype")).getPkValue());
    }

    /**
     * A new model without a system tips on add_dim, and create_table tips to save first, since the
     * model has no id yet.
     */
    @Test
    void mistakesAskForTheSystemAndForSavingBeforeTheTable() {
        Host host = HostData.host("/model-data.json");
        FormView view = model(host, null, null);
        view.itemClick("dim_advcontool", "add_dim");
        view.itemClick("tbmain", "create_table");

        assertTrue(host.output().contains("pa_analysismodel: tip: 请先选择分析体系。"));
        assertTrue(host.output().contains("pa_analysismodel: tip: 请先保存分析模型。"));
    }

    /**
     * The config dialog is prefilled with the model number M2; after OK, the table number is
     * written back to the model and an entity m2_d exists.
     */
    @Test
    void createTableDialogCreatesTheModelTablesAndReturnsThem() {
        Host host = HostData.host("/model-data.json");
        FormView view = model(host, 32L, null);
        view.itemClick("tbmain", "create_table");
        FormView config = host.current();
        assertEquals("M2", config.getModel().getValue("tablenumber"));
        config.getModel().setValue("tablename", "空表");
        config.click("btnok");

        assertEquals("M2", view.getModel().getValue("tablenumber"));
        assertTrue(host.output().contains("pa_analysismodel: success: 数据表[空表]创建成功。"));
        assertTrue(MetadataDao.checkNumber("m2_d"));
    }

    /**
     * Clearing field_name on row 1 clears only that row's field_number_tag; row 0 keeps "number".
     */
    @Test
    void clearingAFieldNameClearsTheFieldOfThatRow() {
        Host host = HostData.host("/model-data.json");
        FormView view = model(host, 31L, null);
        view.getModel().setValue("field_name", "", 1);

        assertEquals("number", view.getModel().getValue("field_number_tag", 0));
        assertEquals("", view.getModel().getValue("field_number_tag", 1));
    }

    /**
     * Saving model 31 with measure 23 adds a "cost" property to both the summary and the detail
     * entity; rebuild then adds importbatch to the summary entity.
     */
    @Test
    void saveAddsNewMeasuresToTheRuntimeEntitiesAndRebuildAddsTheImportFields() {
        Host host = HostData.host("/model-data.json");
        FormView view = model(host, 31L, null);
        int row = view.getModel().createNewEntryRow("measure_entry");
        view.getModel().setValue("measure", 23L, row);
        view.invokeOperation("save");
        assertNotNull(EntityMetadataCache.getDataEntityType("fafm_sales").getProperties().get("cost"));
        assertNotNull(EntityMetadataCache.getDataEntityType("fafm_sales_d").getProperties().get("cost"));

        view.itemClick("tbmain", "rebuild");
        assertTrue(host.output().contains("pa_analysismodel: success: 模型：fafm_sales重构元数据成功。"));
        assertNotNull(EntityMetadataCache.getDataEntityType("fafm_sales").getProperties().get("importbatch"));
    }

    /**
     * An enum dimension of type "3" is saved as a combo property whose items take value from
     * "value" and name from "title".
     */
    @Test
    void saveAddsAnEnumDimensionAsAComboWithItsItems() {
        Host host = HostData.host("/model-data.json");
        host.load(JSON.parseObject("{\"pa_dimension\": [{\"id\": 14, \"number\": \"grade\", \"name\": \"等级\", \"system\": 1, "
                + "\"dimensiontype\": \"3\", \"systemsource\": \"1\", \"entryentityenums\": [{\"title\": \"高\", \"value\": \"H\"}]}]}"));
        FormView view = model(host, 31L, null);
        view.getModel().setValue("dimension", 14L, view.getModel().createNewEntryRow("dimension_entry"));
        view.invokeOperation("save");

        List<ValueMapItem> items = ((ComboProp) EntityMetadataCache.getDataEntityType("fafm_sales").getProperty("grade")).getComboItems();
        assertEquals(1, items.size());
        assertEquals("H", items.get(0).getValue());
        assertEquals("高", items.get(0).getName().toString());
    }

    /**
     * Dropping the table asks first; after Yes, the fafm_sales_d metadata is gone and tablenumber
     * is emptied both in Store and in the open view.
     */
    @Test
    void dropTableRunsTheTaskAfterConfirmingTheSyncedData() {
        Host host = HostData.host("/model-data.json");
        FormView view = model(host, 31L, null);
        view.invokeOperation("droptable");
        view.answer(MessageBoxResult.Yes);

        assertTrue(host.output().contains("pa_analysismodel: success: 数据表[销售分析]删除成功。 (3000 ms)"));
        assertFalse(MetadataDao.checkNumber("fafm_sales_d"));
        assertEquals("", Store.load("pa_analysismodel", 31L).getString("tablenumber"));
        assertEquals("", view.getModel().getValue("tablenumber"));
    }

    /**
     * Dropping one model's table must not stop another model from opening.
     */
    @Test
    void modelsStillOpenAfterATableIsDropped() {
        Host host = HostData.host("/model-data.json");
        FormView view = model(host, 31L, null);
        view.invokeOperation("droptable");
        view.answer(MessageBoxResult.Yes);

        assertEquals("M2", model(host, 32L, null).getModel().getValue("number"));
    }

    /**
     * A task for model 31 with execstatus "1" makes drop table fail with an error before any
     * confirmation.
     */
    @Test
    void dropTableIsRefusedWhileTheModelHasOpenTasks() {
        Host host = HostData.host("/model-data.json");
        JSONObject task = new JSONObject();
        task.put("pa_taskmanagement", JSON.parseArray("[{\"id\": 1, \"anamodel\": 31, \"execstatus\": \"1\"}]"));
        host.load(task);
        model(host, 31L, null).invokeOperation("droptable");

        assertTrue(host.output().contains("pa_analysismodel: error: 该分析模型目前有待执行或执行中的任务，无法删除数据表。"));
    }

    @Test
    void onlyNewDimensionRowsOfAModelWithATableAreDeleted() {
        Host host = HostData.host("/model-data.json");
        FormView view = model(host, 31L, null);
        view.getModel().createNewEntryRow("dimension_entry");
        ((EntryGrid) view.getControl("dimension_entry")).selectRows(new int[]{0, 2});
        view.invokeOperation("deleteentry_dim");

        assertTrue(host.output().contains("pa_analysismodel: message: 第1行维度已创建对应的模型表字段，不可删除。"));
        assertEquals(2, view.getModel().getEntryRowCount("dimension_entry"));
    }

    /**
     * The view-data button opens pa_data_review2, which is refused for lack of a license.
     */
    @Test
    void viewDataOpensTheLicensedDataReview() {
        Host host = HostData.host("/model-data.json");
        model(host, 31L, null).itemClick("tbmain", "viewdata");

        assertTrue(host.output().contains("pa_data_review2: refused: 没有应用“faf”中“pa_data_review2”的许可，请联系管理员。"));
    }

    /**
     * Delete on the list needs exactly one selected model: two selected give a tip, while one
     * selected and confirmed removes model 31 from Store.
     */
    @Test
    void listDeletesOneModelAfterConfirmingItsData() {
        Host host = HostData.host("/model-data.json");
        ListView list = modelList(host);
        list.select(Arrays.asList(31L, 32L));
        list.invokeOperation("donothing_delete");
        assertTrue(host.output().contains("pa_analysismodel: tip: 请选择单条数据进行操作。"));

        list.select(Arrays.asList(31L));
        list.invokeOperation("donothing_delete");
        list.answer(MessageBoxResult.Yes);

        assertNull(Store.load("pa_analysismodel", 31L));
    }

    /**
     * OK on the list with model 33 selected creates that model's summary and detail entities.
     */
    @Test
    void okOnTheListCreatesTheEntitiesOfTheChosenModel() {
        Host host = HostData.host("/model-data.json");
        ListView list = modelList(host);
        list.select(Arrays.asList(33L));
        list.click("btnok");

        assertTrue(MetadataDao.checkNumber("fafm_cost"));
        assertTrue(MetadataDao.checkNumber("fafm_cost_d"));
    }

    /**
     * resetentity creates the entities of model 33, which has none in the fixture.
     */
    @Test
    void resetEntityCreatesTheMissingSummaryAndDetailEntities() {
        Host host = HostData.host("/model-data.json");
        modelList(host).itemClick("toolbarap", "resetentity");

        assertTrue(MetadataDao.checkNumber("fafm_cost"));
        assertTrue(MetadataDao.checkNumber("fafm_cost_d"));
    }

    /**
     * The first import lacks importbatch and is refused by the template check. The second has two
     * rows, of which only the O1 row is saved, so 1 of 2 is imported. Its amount of 100 is summed
     * into fafm_cost, and one period-control row is written.
     */
    @Test
    void importIntoTheDetailTableChecksTheTemplateAndBaseDataAndSummarises() {
        Host host = HostData.host("/model-data.json");
        // Creates the fafm_cost entities first so the detail form can be opened.
        modelList(host).itemClick("toolbarap", "resetentity");
        FormView detail = host.open("fafm_cost_d");
        String row = "{\"org\": {\"importprop\": \"number\", \"number\": \"%s\"}, "
                + "\"period\": {\"importprop\": \"number\", \"number\": \"2024-02\"}, \"amount\": 100%s}";
        detail.importData(Arrays.asList(JSON.parseObject(String.format(row, "O1", ""))));
        assertTrue(host.output().contains("fafm_cost_d: import refused: 以下模板字段不允许删除，请还原：importbatch"));

        detail.importData(Arrays.asList(JSON.parseObject(String.format(row, "O1", ", \"importbatch\": \"B1\"")),
                JSON.parseObject(String.format(row, "O9", ", \"importbatch\": \"B1\""))));

        assertTrue(host.output().contains("fafm_cost_d: imported 1 of 2 rows"));
        assertEquals(100, ((Number) Store.rows("fafm_cost").iterator().next().get("amount")).intValue());
        assertEquals(1, Store.rows("pa_periodctrl").size());
    }

    /**
     * A lock held under model 33's key makes the import refuse every row, so 0 of 1 are saved and
     * fafm_cost_d stays empty.
     */
    @Test
    void importWhileTheModelIsLockedSavesNoRows() {
        Host host = HostData.host("/model-data.json");
        modelList(host).itemClick("toolbarap", "resetentity");
        DLock lock = DLock.create(DLockHelper.getMOPLockKey(33L));
        lock.tryLock(0);
        host.open("fafm_cost_d").importData(Arrays.asList(JSON.parseObject("{\"org\": {\"importprop\": \"number\", \"number\": \"O1\"}, "
                + "\"period\": {\"importprop\": \"number\", \"number\": \"2024-02\"}, \"amount\": 100, \"importbatch\": \"B1\"}")));
        // The lock is released only after the import, so the refusal is produced while it is held.
        lock.unlock();

        assertTrue(host.output().contains("fafm_cost_d: import: 当前分析模型正在进行其他任务的数据处理，目前无法导入数据，请终止任务，稍后再试。"));
        assertTrue(host.output().contains("fafm_cost_d: imported 0 of 1 rows"));
        assertTrue(Store.rows("fafm_cost_d").isEmpty());
    }

    /**
     * Period 11 is redefined as a type "6" dimension with plain text values; two imports with
     * periods W1 and W2 must both save, leaving 2 detail rows.
     */
    @Test
    void importIntoAModelWithATextPeriodLeavesItOpenForTheNextImport() {
        Host host = HostData.host("/model-data.json");
        host.load(JSON.parseObject("{\"pa_dimension\": [{\"id\": 11, \"number\": \"period\", \"name\": \"周次\", \"system\": 1, "
                + "\"dimensiontype\": \"6\", \"systemsource\": \"1\"}]}"));
        modelList(host).itemClick("toolbarap", "resetentity");
        FormView detail = host.open("fafm_cost_d");
        String row = "{\"org\": {\"importprop\": \"number\", \"number\": \"O1\"}, \"period\": \"W%s\", \"amount\": 1, \"importbatch\": \"B1\"}";
        detail.importData(Arrays.asList(JSON.parseObject(String.format(row, 1))));
        detail.importData(Arrays.asList(JSON.parseObject(String.format(row, 2))));

        assertEquals(2, Store.rows("fafm_cost_d").size());
    }
}
