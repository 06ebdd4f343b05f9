/*
 * Tests the toolbar actions of the pa_dimension list embedded in the config page. The list starts
 * from the fixture rows material and pa_entity. Importing from assistant data types adds rows and
 * reports duplicates. Importing bcm dimensions saves the chosen rows once per code, and delete
 * also removes mapping rows. numbers joins the list's number column in row order after each
 * action.
 */
package kd.macc.faf.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.macc.faf.HostData;

class FAFDimensionListTest {

    /**
     * The list is only created by binding the config page, so it is looked up after the bind.
     */
    private static ListView dimensionList(Host host) {
        FAFAnalysisSystemConfigEditTest.bindConfig(host, null);
        return (ListView) host.find("pa_dimension");
    }

    private static String numbers(ListView list) {
        return list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.joining(","));
    }

    @Test
    void importFromAssistantTypesCreatesDimensionsAndReportsDuplicates() {
        Host host = HostData.host("/system-data.json");
        ListView list = dimensionList(host);

        // The import opens an ai_asstacttype F7. Three picked types yield two new rows,
        // pa_customer and pa_region, appended after the existing two. The type that maps to the
        // existing pa_entity is reported instead of saved.
        list.itemClick("_toolbar_", "importdatafromasstact");
        ListView f7 = (ListView) host.current();
        assertEquals("ai_asstacttype", f7.getEntityId());
        f7.select(Arrays.asList(701L, 702L, 704L));
        f7.returnDataToParent(f7.getSelectedRows());
        f7.close();

        assertEquals("material,pa_entity,pa_customer,pa_region", numbers(list));
        assertTrue(host.output().contains("pa_dimension: error: 维度为组织[pa_entity]的数据在[体系一]体系已存在，不允许重复。"));
        // Row index 3 is pa_region; the stored record gets dimension type "2", read back from
        // Store rather than from the list row.
        assertEquals("2", Store.load("pa_dimension", list.getRows().get(3).getPkValue()).getString("dimensiontype"));
    }

    @Test
    void bcmImportSavesTheChosenDimensionsAndShowsTheResult() {
        Host host = HostData.host("/system-data.json");
        ListView list = dimensionList(host);

        list.itemClick("_toolbar_", "bcm");
        FormView dialog = host.current();
        // Pressing OK with nothing selected only shows a tip in the dialog. Selecting grid row 1
        // then saves one dimension, Account, reports the count and refreshes the config page.
        dialog.click("btnok");
        assertTrue(host.output().contains("faf_dimensionselect: tip: 请选择需要引入的维度。"));
        ((EntryGrid) dialog.getControl("dimensionentry")).selectRows(new int[]{1});
        dialog.click("btnok");

        assertTrue(host.output().contains("pa_dimension: message: 成功保存1条维度。"));
        assertEquals("material,pa_entity,Account", numbers(list));
        assertTrue(host.output().contains("pa_anasystemconfig: updated"));
    }

    @Test
    void bcmImportOfOneCodeFromTwoModelsSavesItOnce() {
        Host host = HostData.host("/system-data.json");
        ListView list = dimensionList(host);
        // Inserting a second bcm_dimension row numbered Account makes grid rows 1 and 2 carry the
        // same code. Selecting both still yields only one Account row.
        Store.insert("bcm_dimension", java.util.Collections.singletonMap("number", "Account"));

        list.itemClick("_toolbar_", "bcm");
        FormView dialog = host.current();
        ((EntryGrid) dialog.getControl("dimensionentry")).selectRows(new int[]{1, 2});
        dialog.click("btnok");

        assertEquals("material,pa_entity,Account", numbers(list));
    }

    @Test
    void deleteRemovesTheEpmMappingAndRefreshesThePage() {
        Host host = HostData.host("/system-data.json");
        ListView list = dimensionList(host);
        // Dimension 12 is pa_entity, since material is what remains. Deleting it also empties
        // pa_olapdimmapping.
        list.select(Arrays.asList(12L));

        list.invokeOperation("delete");

        assertEquals("material", numbers(list));
        assertTrue(Store.rows("pa_olapdimmapping").isEmpty());
        assertTrue(host.output().contains("pa_anasystemconfig: updated"));
    }
}
