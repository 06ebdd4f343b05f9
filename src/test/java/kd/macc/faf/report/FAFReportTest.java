package kd.macc.faf.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.macc.faf.HostData;

class FAFReportTest {

    private Host host;

    @BeforeEach
    void setUp() {
        host = HostData.host("/report-data.json");
        RequestContext.get().setCurrUserId(7L);
    }

    private ReportView reportShow() {
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("pa_reportshow");
        return (ReportView) host.bind(parameter);
    }

    @Test
    void reportShowIsLicensedAndOpeningRefuses() {
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("pa_reportshow");
        host.open(parameter);

        assertTrue(host.output().contains("pa_reportshow: refused: 没有应用“faf”中“pa_reportshow”的许可，请联系管理员。"));
    }

    @Test
    void reportShowOffersPublishedReportsAndComputesTheCells() {
        ReportView view = reportShow();
        view.refresh();
        assertTrue(host.output().contains("pa_reportshow: tip: 请按要求填写\"报表\"、\"期间\"。"));

        view.f7("report", -1);
        assertTrue(host.output().stream().anyMatch(line -> line.startsWith("pa_reportshow: F7 report") && line.endsWith("offers [61 RPT1 资金报表]")));
        view.getModel().setValue("report", 61L);
        view.getModel().setValue("period", 202L);
        view.getModel().setValue("org", new Object[]{1L, 2L});
        view.refresh();
        assertTrue(host.output().contains("pa_reportshow: report rows [[1, 货币资金, 100.00, 30.00, 200.00, 0.00], "
                + "[2, 收入, 50.56, 0.00, 0.00, 0.00], [3, 净额, 24.72, 15.00, 100.00, 0.00]]"));

        view.clickHyperLink("on!,!O1!,!amount", 1);
        assertTrue(host.output().stream().anyMatch(line -> line.startsWith("pa_reportshow: shows pa_data_review2")
                && line.contains("\"account\":[601]")));
    }

    @Test
    void reportExportIsLogged() {
        ReportView view = reportShow();
        view.getModel().setValue("report", 61L);
        view.getModel().setValue("period", 202L);
        view.refresh();
        view.export();
        assertTrue(host.output().contains("pa_reportshow: exported 3 rows"));
        assertTrue(Store.rows("bos_operationlog").stream()
                .anyMatch(log -> "导出".equals(log.get("opname")) && "报表：RPT1，期间：2024年2期".equals(log.get("opdescription"))));
    }

    @Test
    void reportItemFormulaFromTheExpressionEditorFillsTheDependencies() {
        FormView item = host.open("pa_reportitem", 53L);
        item.click("formula2");
        FormView editor = host.current();
        assertEquals("faf_expression", editor.getEntityId());
        assertEquals("差额的一半", editor.getModel().getValue("fdescription"));
        editor.returnDataToParent("{\"expression\": \"CASH+INC\", \"fextraexpression\": \"CASH+INC\", \"description\": \"货币资金+收入\"}");
        editor.close();

        assertEquals("货币资金+收入", item.getModel().getValue("formula2"));
        assertEquals("CASH,INC", item.getModel().getEntryEntity("dep").stream()
                .map(row -> row.getString("itemnumber")).collect(Collectors.joining(",")));
    }

    @Test
    void reportItemSaveRefusesBadNumbersSelfDependencyAndCycles() {
        FormView cash = host.open("pa_reportitem", 51L);
        cash.getModel().setValue("number", "C-1");
        cash.invokeOperation("save");
        assertTrue(host.output().contains("pa_reportitem: error: 编号：C-1 只支持字母+数字+下划线的组合。"));

        FormView net = host.open("pa_reportitem", 53L);
        net.getModel().setValue("itemnumber", "NET", 0);
        net.invokeOperation("save");
        assertTrue(host.output().contains("pa_reportitem: error: NET定义的公式存在自己依赖自己的情况。"));

        FormView income = host.open("pa_reportitem", 52L);
        income.getModel().setValue("comptype", "1");
        income.getModel().setValue("formulacom_tag", "NET");
        income.getModel().createNewEntryRow("dep");
        income.getModel().setValue("itemnumber", "NET", 0);
        income.invokeOperation("save");
        assertTrue(host.output().contains("pa_reportitem: error: INC公式与现有的报表项目存在循环依赖的情况。"));
    }

    @Test
    void reportItemImportTakesTheFormulaAndItsDependencies() {
        FormView item = host.open("pa_reportitem");
        item.importData(Arrays.asList(JSON.parseObject("{\"number\": \"TOTAL\", \"name\": \"合计\", \"comptype\": \"1\", "
                + "\"group\": {\"importprop\": \"number\", \"number\": \"T1\"}, \"formula\": \"CASH+INC\", \"formula_tag\": \"CASH+INC\"}")));

        DynamicObject total = Store.query("pa_reportitem", new QFilter[]{new QFilter("number", "=", "TOTAL")}).get(0);
        assertEquals("CASH+INC", total.getString("formula2"));
        assertEquals(2, total.getDynamicObjectCollection("dep").size());
    }

    @Test
    void definitionPublishOpensPublishingWhichGrantsUsers() {
        FormView definition = host.open("pa_reportdefinition", 63L);
        definition.invokeOperation("formpublish");
        FormView publication = host.current();
        assertEquals("pa_publication", publication.getEntityId());
        publication.click("btnok");
        assertTrue(host.output().contains("pa_publication: tip: 请授权角色或用户。"));

        publication.getModel().setValue("perm_user", new Object[]{8L});
        publication.click("btnok");
        assertTrue(host.output().contains("pa_reportdefinition: success: 发布成功。"));
        assertNotNull(Store.load("pa_reportdefinition", 63L).get("publishtime"));
    }

    @Test
    void definitionAddRowAsksForTheModelAndSaveForColumnMembers() {
        FormView definition = host.open("pa_reportdefinition");
        definition.itemClick("advcontoolbarap", "addrow");
        assertTrue(host.output().contains("pa_reportdefinition: tip: 请先选择分析模型。"));

        FormView funds = host.open("pa_reportdefinition", 61L);
        funds.getModel().setValue("membername", "", 0);
        funds.invokeOperation("save");
        assertTrue(host.output().contains("pa_reportdefinition: tip: 请填写列维度设置-第1行成员值范围。"));
    }

    private void pick(Long... ids) {
        ListView list = (ListView) host.current();
        list.select(Arrays.asList(ids));
        list.returnDataToParent(list.getSelectedRows());
        list.close();
    }

    @Test
    void newDefinitionTakesRowItemsThenOtherColumnDimensionsWhoseMembersItsButtonPicks() {
        FormView definition = host.open("pa_reportdefinition");
        definition.getModel().setValue("analysis_model", 31L);
        definition.itemClick("advcontoolbarap", "addrow");
        pick(51L);
        assertEquals(51L, ((DynamicObject) definition.getModel().getValue("reportitem", 0)).getPkValue());

        definition.itemClick("advcontoolbarap1", "addrow1");
        assertTrue(host.output().contains("pa_dimension: rows [12 org 组织, 11 period 期间, 14 channel 渠道]"));
        pick(14L);
        ((EntryGrid) definition.getControl("columnentry")).cellClick(0, "configbtn");
        assertTrue(host.output().stream().anyMatch(line -> line.startsWith("pa_reportdefinition: shows pa_nonbasedata_select")));
    }

    @Test
    void publishManagementPermLinkOpensTheRowsPublishing() {
        FormView management = host.open("pa_publication_management");
        ((EntryGrid) management.getControl("entryentity")).hyperLink(1, "perm");
        assertTrue(host.output().contains("pa_publication_management: shows pa_publication {\"reportId\":62}"));
    }

    @Test
    void publishManagementCancelsPublishingAfterConfirming() {
        FormView management = host.open("pa_publication_management");
        EntryGrid grid = management.getControl("entryentity");
        management.click("btnok");
        assertTrue(host.output().contains("pa_publication_management: tip: 请选择需要取消发布的数据。"));

        grid.selectRows(new int[]{0});
        management.click("btnok");
        management.answer(MessageBoxResult.Yes);

        assertNull(Store.load("pa_reportdefinition", 61L).get("publishtime"));
        assertTrue(host.output().contains("pa_publication_management: success: 取消发布成功。"));
        assertEquals(1, management.getModel().getEntryRowCount("entryentity"));
    }
}
