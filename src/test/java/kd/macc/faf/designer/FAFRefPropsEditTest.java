/*
 * Tests the reference property dialog opened from a dimension's newentry toolbar item on
 * system-data.json. The entry rows follow the field tree's checked nodes in both directions:
 * checking adds rows, unchecking or double-clicking a row removes it and its check. OK returns the
 * row names under RefProps. rows() reads the current row names so each step can be checked as one
 * string.
 */
package kd.macc.faf.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.macc.faf.HostData;

class FAFRefPropsEditTest {

    private static FormView openDialog(Host host, Long dimensionId) {
        FormView dimension = host.open("pa_dimension", dimensionId);
        // A new dimension gets bd_material as its source before the dialog opens; an existing one
        // opens with what it has.
        if (dimensionId == null) {
            dimension.getModel().setValue("dimensionsource", "bd_material");
        }
        dimension.itemClick("advcontoolbarap", "newentry");
        return host.current();
    }

    private static String rows(FormView dialog) {
        return dialog.getModel().getEntryEntity("ftargetprops").stream()
                .map(row -> row.getString("ftname")).collect(Collectors.joining(","));
    }

    @Test
    void checkedNodesAreTheRowsAndOkReturnsThem() {
        Host host = HostData.host("/system-data.json");
        FormView dialog = openDialog(host, null);
        TreeView tree = dialog.getControl("fieldtree");
        // A new dimension starts with the number and name rows.
        assertEquals("number,name", rows(dialog));

        tree.check("group", true);
        tree.check("number", false);
        // Checking group appends its three sub-fields after the remaining name row, in id, number,
        // name order.
        assertEquals("name,group.id,group.number,group.name", rows(dialog));

        ((EntryGrid) dialog.getControl("ftargetprops")).doubleClick(0);
        // Double-clicking row 0 removes name and also clears its check in the tree.
        assertEquals("group.id,group.number,group.name", rows(dialog));
        assertTrue(!tree.getTreeState().getCheckedNodeIds().contains("name"));

        dialog.click("btnok");
        @SuppressWarnings("unchecked")
        Map<String, Object> returned = (Map<String, Object>) dialog.getReturnData();
        assertEquals(Arrays.asList("group.id", "group.number", "group.name"), returned.get("RefProps"));
    }

    @Test
    void removeNeedsARowAndKeepsLockedOnes() {
        Host host = HostData.host("/system-data.json");
        // Dimension 11 is treated as already referenced, so its existing rows are locked.
        FormView dialog = openDialog(host, 11L);

        // Remove with no row selected only gives a tip.
        dialog.click("btnremove");
        assertTrue(host.output().contains("pa_basepropertyref: tip: 请选择移除的行。"));

        ((EntryGrid) dialog.getControl("ftargetprops")).selectRows(new int[]{0});
        dialog.click("btnremove");
        // A selected row of a referenced dimension is kept; new rows may be added but none
        // removed, so number is still there.
        assertTrue(host.output().contains("pa_basepropertyref: tip: 当前维度已被引用，分析模型显示字段允许新增，不允许删除。"));
        assertEquals("number", rows(dialog));
    }
}
