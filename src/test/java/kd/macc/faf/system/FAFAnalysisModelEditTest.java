package kd.macc.faf.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.macc.faf.HostData;

class FAFAnalysisModelEditTest {

    private static FormView model(Host host, Long pk, Long system) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pa_analysismodel");
        parameter.setPkId(pk);
        parameter.setCustomParam("analysis_system", system);
        return host.open(parameter);
    }

    private static ListView modelList(Host host) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("pa_analysismodel");
        parameter.setCustomParam("anaSystemId", 1L);
        return (ListView) host.open(parameter);
    }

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

        Object pk = view.getModel().getValue("id");
        assertEquals(2, Store.load("pa_analysismodel", pk).getDynamicObjectCollection("dimension_entry").size());
    }

    @Test
    void thePeriodDimensionsGroupGivesThePeriodType() {
        Host host = HostData.host("/model-data.json");
        FormView view = model(host, 33L, null);

        assertEquals(1L, ((DynamicObject) view.getModel().getValue("periodtype")).getPkValue());
    }

    @Test
    void mistakesAskForTheSystemAndForSavingBeforeTheTable() {
        Host host = HostData.host("/model-data.json");
        FormView view = model(host, null, null);
        view.itemClick("dim_advcontool", "add_dim");
        view.itemClick("tbmain", "create_table");

        assertTrue(host.output().contains("pa_analysismodel: tip: 请先选择分析体系。"));
        assertTrue(host.output().contains("pa_analysismodel: tip: 请先保存分析模型。"));
    }

    @Test
    void createTableOpensTheConfigAndRecordsTheReturnedTable() {
        Host host = HostData.host("/model-data.json");
        FormView view = model(host, 32L, null);
        view.itemClick("tbmain", "create_table");
        FormView config = host.current();
        assertEquals("pa_tableconfig", config.getEntityId());
        Map<String, Object> table = new HashMap<>();
        table.put("result", "true");
        table.put("tablenumber", "FAFM_EMPTY");
        table.put("tablename", "空表");
        config.returnDataToParent(table);
        config.close();

        assertEquals("FAFM_EMPTY", view.getModel().getValue("tablenumber"));
        assertTrue(host.output().contains("pa_analysismodel: success: 数据表[空表]创建成功。"));
    }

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

    @Test
    void dropTableRunsTheTaskAfterConfirmingTheSyncedData() {
        Host host = HostData.host("/model-data.json");
        FormView view = model(host, 31L, null);
        view.invokeOperation("droptable");
        view.answer(MessageBoxResult.Yes);

        assertTrue(host.output().contains("pa_analysismodel: success: 数据表[销售分析]删除成功。 (3000 ms)"));
        assertFalse(MetadataDao.checkNumber("fafm_sales_d"));
        assertEquals("", Store.load("pa_analysismodel", 31L).getString("tablenumber"));
    }

    @Test
    void modelsStillOpenAfterATableIsDropped() {
        Host host = HostData.host("/model-data.json");
        FormView view = model(host, 31L, null);
        view.invokeOperation("droptable");
        view.answer(MessageBoxResult.Yes);

        assertEquals("M2", model(host, 32L, null).getModel().getValue("number"));
    }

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
    void savedDimensionRowsOfAModelWithATableAreNotDeleted() {
        Host host = HostData.host("/model-data.json");
        FormView view = model(host, 31L, null);
        ((EntryGrid) view.getControl("dimension_entry")).selectRows(new int[]{0});
        view.invokeOperation("deleteentry_dim");

        assertTrue(host.output().contains("pa_analysismodel: message: 第1行维度已创建对应的模型表字段，不可删除。"));
        assertEquals(2, view.getModel().getEntryRowCount("dimension_entry"));
    }

    @Test
    void viewDataOpensTheLicensedDataReview() {
        Host host = HostData.host("/model-data.json");
        model(host, 31L, null).itemClick("tbmain", "viewdata");

        assertTrue(host.output().contains("pa_data_review2: refused: 没有应用“faf”中“pa_data_review2”的许可，请联系管理员。"));
    }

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

    @Test
    void resetEntityCreatesTheMissingSummaryAndDetailEntities() {
        Host host = HostData.host("/model-data.json");
        modelList(host).itemClick("toolbarap", "resetentity");

        assertTrue(MetadataDao.checkNumber("fafm_cost"));
        assertTrue(MetadataDao.checkNumber("fafm_cost_d"));
    }

    @Test
    void importIntoTheDetailTableChecksTheTemplateAndBaseDataAndSummarises() {
        Host host = HostData.host("/model-data.json");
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
}
