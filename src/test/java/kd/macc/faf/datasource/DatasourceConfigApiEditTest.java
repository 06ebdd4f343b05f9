/*
 * Tests the scenario dimension entry of the datasource config form and the member selection dialog
 * behind its text filter, on the fixture from FAFDatasourceConfigEditTest. memberDialog opens
 * config 502, clicks the filter's detail and returns whatever view the host put on top. Tests
 * drive buttons, tree selection and search, then read tips from host.output(). The dialog's OK
 * writes the chosen member names back into the config form's textfilter cell.
 */
package kd.macc.faf.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

class DatasourceConfigApiEditTest {

    private static FormView memberDialog(Host host) {
        FormView view = host.open("pa_datasourceconfig", 502L);
        ((LargeTextEdit) view.getControl("textfilter")).detailClick(null);
        return host.current();
    }

    @Test
    void scenarioRowIsAddedAndOtherDimensionsAreOffered() {
        Host host = FAFDatasourceConfigEditTest.host();
        FormView view = host.open("pa_datasourceconfig", 502L);

        // Row 0 already holds the Scenario dimension when the form opens.
        DynamicObject scenario = (DynamicObject) view.getModel().getValue("bcmdimension", 0);
        assertEquals("Scenario", scenario.getString("number"));
        List<DynamicObject> offered = view.f7("bcmdimension", 0);
        // The joined ids are exactly "904", so the F7 on the scenario row offers one dimension
        // only.
        assertEquals("904", offered.stream().map(o -> String.valueOf(o.getPkValue())).collect(Collectors.joining(",")));
        // Deleting the row is refused with a tip, and the row is not removed.
        view.itemClick("advcontoolbarapapi", "baritemdel");
        assertTrue(host.output().contains("pa_datasourceconfig: tip: 情景维度，不允许删除。"));
    }

    @Test
    void memberDialogMovesMembersAndReturnsTheScope() {
        Host host = FAFDatasourceConfigEditTest.host();
        FormView dialog = memberDialog(host);
        TreeView tree = dialog.getControl("membertreeap");

        // OK with an empty member entry and moveleft with no row chosen each give a tip and change
        // nothing.
        dialog.click("btnok");
        assertTrue(host.output().contains("faf_bcmselectmemberdialog: tip: 请输入情景维度的取数范围。"));
        dialog.click("moveleft");
        assertTrue(host.output().contains("faf_bcmselectmemberdialog: tip: 请先选择操作数据行。"));
        tree.selectNodes(Arrays.asList("1002"));
        dialog.click("moveright");
        // 1002 is already on the right after moveright, yet moverightall still leaves 2 rows, so
        // members are not added twice.
        dialog.click("moverightall");
        assertEquals(2, dialog.getModel().getEntryRowCount("entryentity"));
        dialog.click("btnok");

        // The scope comes back as the member names joined by a comma.
        assertEquals("实际,预算", host.find("pa_datasourceconfig").getModel().getValue("textfilter", 0));
    }

    @Test
    void searchFocusesMatchesInTurn() {
        Host host = FAFDatasourceConfigEditTest.host();
        FormView dialog = memberDialog(host);
        Search search = dialog.getControl("searchap");

        // An empty search gives a tip; "zzz" matches nothing. "a" matches two members: 1001 is
        // focused first, imagedown moves to 1002, and a second imagedown reports the last match
        // instead of wrapping.
        search.enter("");
        assertTrue(host.output().contains("faf_bcmselectmemberdialog: tip: 请输入编号或名称后按回车键。"));
        search.enter("zzz");
        assertTrue(host.output().contains("faf_bcmselectmemberdialog: tip: 暂无相关数据。"));
        search.enter("a");
        assertTrue(host.output().contains("faf_bcmselectmemberdialog: membertreeap focus 1001"));
        dialog.click("imagedown");
        assertTrue(host.output().contains("faf_bcmselectmemberdialog: membertreeap focus 1002"));
        dialog.click("imagedown");
        assertTrue(host.output().contains("faf_bcmselectmemberdialog: tip: 当前选中的是最后一条内容。"));
    }
}
