/*
 * Drives the financial analysis report forms through an in-process host: the report show page,
 * report items, report definitions, publishing and publication management. Each test changes model
 * values, clicks controls, opens F7 lookups and answers confirmations. It then checks the host's
 * output lines, the rows held by Store or the open form's model. setUp runs before every test, so
 * each test works on a new host field. The pick and names helpers assume an F7 list is the current
 * form or that a value is a multi-basedata collection.
 */
package kd.macc.faf.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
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

    /**
     * Replaced in setUp before every test; every test and the reportShow and pick helpers read it.
     */
    private Host host;

    @BeforeEach
    void setUp() {
        // Builds the host from the report fixture resource, so all ids used below (reports 61 to
        // 63, items 51 to 54, periods, orgs) come from that file.
        host = HostData.host("/report-data.json");
        // Every test runs as user 7.
        RequestContext.get().setCurrUserId(7L);
    }

    /**
     * Uses bind rather than open, because opening pa_reportshow is refused for lack of a license,
     * as the first test shows, while a bound ReportView can still be driven.
     */
    private ReportView reportShow() {
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("pa_reportshow");
        return (ReportView) host.bind(parameter);
    }

    /**
     * A plain open of the report show page ends in the license refusal line instead of a usable
     * view.
     */
    @Test
    void reportShowIsLicensedAndOpeningRefuses() {
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("pa_reportshow");
        host.open(parameter);

        assertTrue(host.output().contains("pa_reportshow: refused: 没有应用“faf”中“pa_reportshow”的许可，请联系管理员。"));
    }

    /**
     * Checks the required-field tip, the report F7, the computed cells and the drill-down
     * hyperlink in one flow on a single bound view.
     */
    @Test
    void reportShowOffersPublishedReportsAndComputesTheCells() {
        ReportView view = reportShow();
        // With neither report nor period set, refresh only emits a tip naming both fields and
        // computes nothing.
        view.refresh();
        assertTrue(host.output().contains("pa_reportshow: tip: 请按要求填写\"报表\"、\"期间\"。"));

        // Row index -1 addresses the header field; the F7 must list only report 61, the published
        // one.
        view.f7("report", -1);
        assertTrue(host.output().stream().anyMatch(line -> line.startsWith("pa_reportshow: F7 report") && line.endsWith("offers [61 RPT1 资金报表]")));
        view.getModel().setValue("report", 61L);
        view.getModel().setValue("period", 202L);
        // The org field is a multi-select, so it takes an array of two org ids.
        view.getModel().setValue("org", new Object[]{1L, 2L});
        view.refresh();
        // The third row is half the difference of the first two in each column: (100.00 - 50.56) /
        // 2 = 24.72, (30.00 - 0.00) / 2 = 15.00 and (200.00 - 0.00) / 2 = 100.00. This matches
        // item 53's description shown in the expression-editor test below.
        assertTrue(host.output().contains("pa_reportshow: report rows [[1, 货币资金, 100.00, 30.00, 200.00, 0.00], "
                + "[2, 收入, 50.56, 0.00, 0.00, 0.00], [3, 净额, 24.72, 15.00, 100.00, 0.00]]"));

        // Clicking the hyperlink cell of row 1 must open pa_data_review2 with a parameter whose
        // account list holds 601.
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
        // Export needs the refreshed result; the expected count of 3 is the three report rows
        // computed for report 61 and period 202.
        view.export();
        assertTrue(host.output().contains("pa_reportshow: exported 3 rows"));
        // Export also writes an operation log row whose description names the report number and
        // the period name.
        assertTrue(Store.rows("bos_operationlog").stream()
                .anyMatch(log -> "导出".equals(log.get("opname")) && "报表：RPT1，期间：2024年2期".equals(log.get("opdescription"))));
    }

    /**
     * Both the org and period F7 depend on a chosen report: without one the org F7 returns null
     * and tips; with report 61 the period F7 offers period 202.
     */
    @Test
    void reportShowPeriodAndOrgF7NeedAReport() {
        ReportView view = reportShow();
        assertNull(view.f7("org", -1));
        assertTrue(host.output().contains("pa_reportshow: tip: 请先选择报表。"));

        view.getModel().setValue("report", 61L);
        assertEquals("[202 2024-02 2024年2期]", Host.describe(view.f7("period", -1)));
    }

    /**
     * The org limit is 20, so choosing 21 orgs must be refused both at value change and at
     * refresh.
     */
    @Test
    void reportShowRefusesMoreThanTwentyOrgs() {
        // Inserts orgs 3 to 21 so that all 21 ids set below exist alongside fixture orgs 1 and 2.
        for (long id = 3; id <= 21; id++) {
            Store.insert("bos_org", Collections.singletonMap("id", id));
        }
        ReportView view = reportShow();
        view.getModel().setValue("report", 61L);
        view.getModel().setValue("period", 202L);
        view.getModel().setValue("org", LongStream.rangeClosed(1, 21).boxed().toArray());
        // The tip appears as soon as the value is set, before any refresh.
        assertTrue(host.output().contains("pa_reportshow: tip: 过滤条件中，最多选取20个组织。"));

        // Refresh after the refused selection produces no report rows line at all.
        view.refresh();
        assertTrue(host.output().stream().noneMatch(line -> line.startsWith("pa_reportshow: report rows")));
    }

    /**
     * Opening item 54 derives dimensionshow from its group's dimension and shortens formula2 from
     * the stored formula description.
     */
    @Test
    void reportItemOpenShowsTheDimensionAndCutsALongDescription() {
        DynamicObject online = Store.load("pa_reportitem", 54L);
        // 150 repeats of a two-character string give 300 characters; the view keeps 126 repeats,
        // i.e. 252 characters, then appends "...".
        online.set("formuladesc", StringUtils.repeat("线上", 150));
        Store.save(online);

        FormView item = host.open("pa_reportitem", 54L);
        assertEquals("渠道", item.getModel().getValue("dimensionshow"));
        assertEquals(StringUtils.repeat("线上", 126) + "...", item.getModel().getValue("formula2"));
    }

    /**
     * Items 51 and 54 are both opened, but the lock line for number and name must appear exactly
     * once, so only one of the two has them disabled.
     */
    @Test
    void reportItemOthersDependOnLocksNumberAndName() {
        host.open("pa_reportitem", 51L);
        host.open("pa_reportitem", 54L);

        assertEquals(1, Collections.frequency(host.output(), "pa_reportitem: enable false [number, name]"));
    }

    /**
     * Three separate triggers each clear a stored formula tag: blanking formula2, changing the
     * group, and switching comptype to "0", which also removes every dep row.
     */
    @Test
    void reportItemFormulaIsClearedOnBlankFormulaGroupOrComptypeChange() {
        FormView cash = host.open("pa_reportitem", 51L);
        cash.getModel().setValue("formula2", "");
        assertEquals("", cash.getModel().getValue("formula_tag"));

        FormView income = host.open("pa_reportitem", 52L);
        income.getModel().setValue("group", 42L);
        assertEquals("", income.getModel().getValue("formulacom_tag"));

        FormView net = host.open("pa_reportitem", 53L);
        net.getModel().setValue("comptype", "0");
        assertEquals("", net.getModel().getValue("formulacom_tag"));
        assertEquals(0, net.getModel().getEntryRowCount("dep"));
    }

    /**
     * Clicking formula2 opens faf_expression seeded with the item's current description; the JSON
     * returned to the parent must set formula2 to the returned description and rebuild dep from
     * the item numbers in the expression, in order.
     */
    @Test
    void reportItemFormulaFromTheExpressionEditorFillsTheDependencies() {
        FormView item = host.open("pa_reportitem", 53L);
        item.click("formula2");
        FormView editor = host.current();
        assertEquals("faf_expression", editor.getEntityId());
        assertEquals("差额的一半", editor.getModel().getValue("fdescription"));
        editor.returnDataToParent("{\"expression\": \"CASH+INC\", \"fextraexpression\": \"CASH+INC\", \"description\": \"货币资金+收入\"}");
        // Closing the editor after returning data hands the result back to the item view; the
        // assertions below read the parent afterwards.
        editor.close();

        assertEquals("货币资金+收入", item.getModel().getValue("formula2"));
        assertEquals("CASH,INC", item.getModel().getEntryEntity("dep").stream()
                .map(row -> row.getString("itemnumber")).collect(Collectors.joining(",")));
    }

    /**
     * Loads a third group 43 holding only item FEE, then checks that after switching the group the
     * editor's treenodes parameter lists FEE and not CASH from the fixture group.
     */
    @Test
    void reportItemFormulaTreeListsTheItemsOfTheChosenGroup() {
        host.load(JSON.parseObject("{\"pa_reportitemtype\": [{\"id\": 43, \"number\": \"T3\", \"name\": \"费用项目\", \"dimension\": 13}], "
                + "\"pa_reportitem\": [{\"id\": 55, \"number\": \"FEE\", \"name\": \"费用\", \"enable\": true, \"group\": 43, \"comptype\": \"0\"}]}"));
        FormView item = host.open("pa_reportitem", 53L);
        item.click("formula2");
        host.current().close();
        // The group is changed between the two editor opens, so the second tree must reflect group
        // 43.
        item.getModel().setValue("group", 43L);
        item.click("formula2");

        String tree = (String) host.current().getFormShowParameter().getCustomParam("treenodes");
        assertTrue(tree.contains("FEE") && !tree.contains("CASH"), tree);
    }

    /**
     * Save must reject a number with a hyphen, a formula that depends on its own item, and a
     * dependency that closes a cycle with existing items.
     */
    @Test
    void reportItemSaveRefusesBadNumbersSelfDependencyAndCycles() {
        FormView cash = host.open("pa_reportitem", 51L);
        cash.getModel().setValue("number", "C-1");
        cash.invokeOperation("save");
        assertTrue(host.output().contains("pa_reportitem: error: 编号：C-1 只支持字母+数字+下划线的组合。"));

        FormView net = host.open("pa_reportitem", 53L);
        // Sets dep row 0 of item NET to NET itself, which save reports as self-dependency.
        net.getModel().setValue("itemnumber", "NET", 0);
        net.invokeOperation("save");
        assertTrue(host.output().contains("pa_reportitem: error: NET定义的公式存在自己依赖自己的情况。"));

        FormView income = host.open("pa_reportitem", 52L);
        // Makes INC a computed item depending on NET; since NET is computed from other items, save
        // reports a cycle with the existing items.
        income.getModel().setValue("comptype", "1");
        income.getModel().setValue("formulacom_tag", "NET");
        income.getModel().createNewEntryRow("dep");
        income.getModel().setValue("itemnumber", "NET", 0);
        income.invokeOperation("save");
        assertTrue(host.output().contains("pa_reportitem: error: INC公式与现有的报表项目存在循环依赖的情况。"));
    }

    /**
     * Import resolves the group by its number T1 and takes the formula fields, so the saved item
     * gets formula2 "CASH+INC" and two dep rows, one per referenced item.
     */
    @Test
    void reportItemImportTakesTheFormulaAndItsDependencies() {
        FormView item = host.open("pa_reportitem");
        item.importData(Arrays.asList(JSON.parseObject("{\"number\": \"TOTAL\", \"name\": \"合计\", \"comptype\": \"1\", "
                + "\"group\": {\"importprop\": \"number\", \"number\": \"T1\"}, \"formula\": \"CASH+INC\", \"formula_tag\": \"CASH+INC\"}")));

        // Queries by number because the imported item's id is assigned during import.
        DynamicObject total = Store.query("pa_reportitem", new QFilter[]{new QFilter("number", "=", "TOTAL")}).get(0);
        assertEquals("CASH+INC", total.getString("formula2"));
        assertEquals(2, total.getDynamicObjectCollection("dep").size());
    }

    /**
     * Publishing needs at least one granted role or user: the first OK only tips, the OK after
     * granting user 8 succeeds and stamps publishtime on definition 63.
     */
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

    /**
     * jumpMe opens the publication form for report 62 from the management view, filled with that
     * report's number and granted roles and users.
     */
    @Test
    void publishingFromManagementShowsTheGrantedRolesAndUsers() {
        FormView management = host.open("pa_publication_management");
        ReportPublishFormPlugin.jumpMe(management, 62L);
        FormView publication = host.current();

        assertEquals("RPT2", publication.getModel().getValue("number"));
        assertEquals("[财务]", names(publication.getModel().getValue("perm_role")));
        assertEquals("[李四]", names(publication.getModel().getValue("perm_user")));
    }

    /**
     * Maps each multi-basedata row to the name of its fbasedataid object, in collection order, and
     * renders the list with toString.
     */
    private static String names(Object items) {
        return ((DynamicObjectCollection) items).stream().map(item -> item.getDynamicObject("fbasedataid").getString("name"))
                .collect(Collectors.toList()).toString();
    }

    /**
     * After a grant change, closing the publication form asks Yes/No: No keeps it as the current
     * form, Yes discards the change and returns to the definition.
     */
    @Test
    void publishingAsksBeforeClosingWithChanges() {
        FormView definition = host.open("pa_reportdefinition", 63L);
        definition.invokeOperation("formpublish");
        FormView publication = host.current();
        publication.getModel().setValue("perm_user", new Object[]{8L});

        publication.close();
        assertTrue(host.output().contains("pa_publication: confirm: 检测到您有更改内容，是否不保存直接退出？\n若不保存，将丢失这些更改。 YesNo"));
        publication.answer(MessageBoxResult.No);
        assertEquals("pa_publication", host.current().getEntityId());

        publication.close();
        publication.answer(MessageBoxResult.Yes);
        assertEquals("pa_reportdefinition", host.current().getEntityId());
    }

    /**
     * Adding a row needs an analysis model first, and saving needs a member range in every
     * column-dimension row; row index 0 appears as row 1 in the message.
     */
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

    /**
     * Assumes the current form is an F7 ListView opened by the last action; data is returned to
     * the parent before the list is closed, so the parent's callback receives the selection.
     */
    private void pick(Long... ids) {
        ListView list = (ListView) host.current();
        list.select(Arrays.asList(ids));
        list.returnDataToParent(list.getSelectedRows());
        list.close();
    }

    /**
     * On a new definition with model 31, addrow picks report items into the row entry, and addrow1
     * lists the model's dimensions for the column entry. The config button of the picked channel
     * row then opens the non-basedata member selector.
     */
    @Test
    void newDefinitionTakesRowItemsThenOtherColumnDimensionsWhoseMembersItsButtonPicks() {
        FormView definition = host.open("pa_reportdefinition");
        definition.getModel().setValue("analysis_model", 31L);
        definition.itemClick("advcontoolbarap", "addrow");
        pick(51L);
        assertEquals(51L, ((DynamicObject) definition.getModel().getValue("reportitem", 0)).getPkValue());

        definition.itemClick("advcontoolbarap1", "addrow1");
        assertTrue(host.output().contains("pa_dimension: rows [12 org 组织, 11 period 期间, 14 channel 渠道]"));
        // Picks dimension 14, the channel, into column row 0.
        pick(14L);
        ((EntryGrid) definition.getControl("columnentry")).cellClick(0, "configbtn");
        assertTrue(host.output().stream().anyMatch(line -> line.startsWith("pa_reportdefinition: shows pa_nonbasedata_select")));
    }

    /**
     * Loads assistant data in two groups and a dimension 16 sourced from group 91 only; the org
     * row's config button must open nothing, while the new row's lists members of group 91 alone.
     */
    @Test
    void configButtonOfAnAssistantDataRowPicksItsGroupsMembersAndOfTheOrgRowNothing() {
        host.load(JSON.parseObject("{\"bos_assistantdatagroup\": [{\"id\": 91}, {\"id\": 92}], "
                + "\"bos_assistantdata_detail\": [{\"id\": 911, \"number\": \"E\", \"name\": \"东区\", \"group\": 91}, "
                + "{\"id\": 921, \"number\": \"X\", \"name\": \"其他\", \"group\": 92}], "
                + "\"pa_dimension\": [{\"id\": 16, \"number\": \"area\", \"name\": \"区域\", \"system\": 1, \"dimensiontype\": \"2\", \"assistantsource\": 91}]}"));
        FormView definition = host.open("pa_reportdefinition", 61L);
        EntryGrid columns = definition.getControl("columnentry");
        // Row 1 of definition 61 is clicked first; the assertion below checks that no form was
        // shown by it.
        columns.cellClick(1, "configbtn");
        int row = definition.getModel().createNewEntryRow("columnentry");
        definition.getModel().setValue("dimension", 16L, row);
        assertTrue(host.output().stream().noneMatch(line -> line.startsWith("pa_reportdefinition: shows")));

        columns.cellClick(row, "configbtn");
        // Detail 921 belongs to group 92, so only 911 is listed.
        assertTrue(host.output().contains("bos_assistantdata_detail: rows [911 E 东区]"));
        pick(911L);
        assertEquals("东区", definition.getModel().getValue("membername", row));
    }

    @Test
    void publishManagementPermLinkOpensTheRowsPublishing() {
        // The perm hyperlink of management row 1 opens pa_publication with that row's report id,
        // 62, as a parameter.
        FormView management = host.open("pa_publication_management");
        ((EntryGrid) management.getControl("entryentity")).hyperLink(1, "perm");
        assertTrue(host.output().contains("pa_publication_management: shows pa_publication {\"reportId\":62}"));
    }

    /**
     * Opening definitions 61 and 62 locks column cells per row by dimension type: some rows lose
     * membername, some configbtn, some both.
     */
    @Test
    void definitionOpenLocksColumnCellsPerDimensionType() {
        host.open("pa_reportdefinition", 61L);
        host.open("pa_reportdefinition", 62L);

        assertTrue(host.output().containsAll(Arrays.asList("pa_reportdefinition: enable false row 0 [membername]",
                "pa_reportdefinition: enable false row 1 [membername, configbtn]", "pa_reportdefinition: enable false row 0 [configbtn]")));
    }

    /**
     * Changing the analysis model asks first: No puts model 31 back and keeps its 3 row-entry
     * rows, while Yes keeps model 32 and empties both entries, the measure included.
     */
    @Test
    void definitionModelChangeAsksThenRestoresOrClears() {
        FormView definition = host.open("pa_reportdefinition", 61L);
        IDataModel model = definition.getModel();
        model.setValue("analysis_model", 32L);
        assertTrue(host.output().contains("pa_reportdefinition: confirm: 更改分析模型将重新填写关联信息，是否确认？ YesNo"));
        definition.answer(MessageBoxResult.No);
        assertEquals(31L, model.getValue("analysis_model_id"));
        assertEquals(3, model.getEntryRowCount("rowentry"));

        model.setValue("analysis_model", 32L);
        definition.answer(MessageBoxResult.Yes);
        assertEquals(32L, model.getValue("analysis_model_id"));
        assertEquals(0, model.getEntryRowCount("rowentry") + model.getEntryRowCount("columnentry"));
        assertNull(model.getValue("measure", 0));
    }

    /**
     * The measure F7 returns null on a new definition without a model and otherwise offers the
     * measures of the definition's model.
     */
    @Test
    void definitionMeasureF7OffersTheModelsMeasures() {
        assertNull(host.open("pa_reportdefinition").f7("measure", 0));

        FormView definition = host.open("pa_reportdefinition", 61L);
        assertEquals("[21 amount 金额, 22 qty 数量]", Host.describe(definition.f7("measure", 0)));
    }

    /**
     * Cancelling needs a selected row and a Yes answer. It clears only publishtime of definition
     * 61, keeping its model and 3 row-entry rows, and drops that row from the management grid,
     * leaving 1.
     */
    @Test
    void publishManagementCancelsPublishingAfterConfirming() {
        FormView management = host.open("pa_publication_management");
        EntryGrid grid = management.getControl("entryentity");
        management.click("btnok");
        assertTrue(host.output().contains("pa_publication_management: tip: 请选择需要取消发布的数据。"));

        grid.selectRows(new int[]{0});
        management.click("btnok");
        management.answer(MessageBoxResult.Yes);

        DynamicObject cancelled = Store.load("pa_reportdefinition", 61L);
        assertNull(cancelled.get("publishtime"));
        assertEquals(31L, cancelled.getDynamicObject("analysis_model").getPkValue());
        assertEquals(3, cancelled.getDynamicObjectCollection("rowentry").size());
        assertTrue(host.output().contains("pa_publication_management: success: 取消发布成功。"));
        assertEquals(1, management.getModel().getEntryRowCount("entryentity"));
    }
}
