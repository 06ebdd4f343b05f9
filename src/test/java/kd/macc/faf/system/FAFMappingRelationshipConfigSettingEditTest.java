/*
 * Tests the mapping value grid pa_anasystemmappingsett as opened by bills 41 and 42 of the mapping
 * fixture. The grid gets one column per dimension, built at runtime and filled from the saved JSON
 * rows. Each column's F7 is filtered by the kind of dimension behind it. The toolbar's copy and
 * batch fill act on the selected rows or the focused cell. regions renders the region column so
 * whole-grid changes can be compared as one string.
 */
package kd.macc.faf.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

class FAFMappingRelationshipConfigSettingEditTest {

    /**
     * An empty region cell becomes "-", so the string keeps one entry per row.
     */
    private static String regions(IDataModel model) {
        return model.getEntryEntity("entryentity").stream()
                .map(row -> row.getDynamicObject("target_region") == null ? "-" : row.getDynamicObject("target_region").getString("number"))
                .collect(Collectors.joining(","));
    }

    @Test
    void gridHasAColumnPerDimensionFilledFromTheSavedRows() {
        Host host = FAFMappingRelationshipConfigEditTest.host();
        host.open("pa_mappingrelationship", 41L);
        FormView sub = FAFMappingRelationshipConfigEditTest.subPage(host);
        IDataModel model = sub.getModel();

        // The columns are created on the client at runtime. The two saved rows of bill 41 are
        // decoded back: material M001, regions R01 and R02, and the text 分销 in row 1.
        assertTrue(host.output().contains("pa_anasystemmappingsett: client entryentity.createGridColumns"));
        assertEquals(2, model.getEntryRowCount("entryentity"));
        assertEquals("M001", ((DynamicObject) model.getValue("source_material", 0)).getString("number"));
        assertEquals("R01,R02", regions(model));
        assertEquals("分销", model.getValue("target_channel", 1));
    }

    @Test
    void assistantDataColumnOffersOnlyItsType() {
        Host host = FAFMappingRelationshipConfigEditTest.host();
        host.open("pa_mappingrelationship", 41L);

        // The region column holds assistant data, so its F7 offers only the two members of its own
        // type, 301 and 302.
        List<DynamicObject> offered = FAFMappingRelationshipConfigEditTest.subPage(host).f7("target_region", 0);

        assertEquals("301,302", offered.stream().map(o -> String.valueOf(o.getPkValue())).collect(Collectors.joining(",")));
    }

    @Test
    void newDimensionWithAGroupOffersOnlyTheGroupsMembers() {
        Host host = FAFMappingRelationshipConfigEditTest.host();
        host.open("pa_mappingrelationship", 42L);

        // In bill 42 the metal dimension is tied to a group, so its F7 offers only that group's
        // member, 201.
        List<DynamicObject> offered = FAFMappingRelationshipConfigEditTest.subPage(host).f7("target_metal", -1);

        assertEquals("201", offered.stream().map(o -> String.valueOf(o.getPkValue())).collect(Collectors.joining(",")));
    }

    @Test
    void bcmDimensionOffersTheStoredMembersOfItsMappedModelDimension() {
        Host host = FAFMappingRelationshipConfigEditTest.host();
        host.open("pa_mappingrelationship", 42L);

        // The entity column is a bcm dimension, so its F7 offers the members stored for the model
        // dimension it maps to, here only 1001.
        List<DynamicObject> offered = FAFMappingRelationshipConfigEditTest.subPage(host).f7("source_entity", -1);

        assertEquals("1001", offered.stream().map(o -> String.valueOf(o.getPkValue())).collect(Collectors.joining(",")));
    }

    @Test
    void copyAppendsTheSelectedRowsAndBatchFillCopiesTheFocusedCellDown() {
        Host host = FAFMappingRelationshipConfigEditTest.host();
        host.open("pa_mappingrelationship", 41L);
        FormView sub = FAFMappingRelationshipConfigEditTest.subPage(host);
        EntryGrid grid = sub.getControl("entryentity");

        // Copy with no selection only shows a tip. With row 1 selected, copy appends a copy of it,
        // giving R01,R02,R02.
        sub.itemClick("advcontoolbarap", "copy");
        assertTrue(host.output().contains("pa_anasystemmappingsett: tip: 请选择需要复制的行数据。"));
        grid.selectRows(new int[]{1});
        sub.itemClick("advcontoolbarap", "copy");
        assertEquals("R01,R02,R02", regions(sub.getModel()));

        // Batch fill needs a focused cell and otherwise shows a tip. With row 0's region focused,
        // R01 is copied into every row below it.
        sub.itemClick("advcontoolbarap", "batchfill");
        assertTrue(host.output().contains("pa_anasystemmappingsett: tip: 请选择具体的单元格，再点击批量填充。"));
        grid.focus(0, "target_region");
        sub.itemClick("advcontoolbarap", "batchfill");
        assertEquals("R01,R01,R01", regions(sub.getModel()));
    }
}
