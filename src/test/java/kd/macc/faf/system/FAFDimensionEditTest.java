/*
 * Tests the pa_dimension edit form. A new dimension takes its system from the config page. The
 * chosen source and dimension type rebuild the field rows in dimensionentryentity, and the source
 * F7 is filtered. Adding entries goes through a property dialog. Saving requires a group, and a
 * rename is pushed into the model tables. A dimension that is already referenced is locked.
 * newDimension reaches a new bill through the bound config page, and fieldNumbers flattens the
 * rows so whole row sets can be compared as one string.
 */
package kd.macc.faf.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Meta;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.macc.faf.HostData;

class FAFDimensionEditTest {

    /**
     * Going through the config page is what presets system 1 on the bill; showBill(null) opens a
     * new bill, which then becomes host.current().
     */
    private static FormView newDimension(Host host) {
        FAFAnalysisSystemConfigEditTest.bindConfig(host, null);
        ((ListView) host.find("pa_dimension")).showBill(null);
        return host.current();
    }

    /**
     * Rows are joined in entry order, so every assertion also checks their order.
     */
    private static String fieldNumbers(IDataModel model) {
        return model.getEntryEntity("dimensionentryentity").stream()
                .map(row -> row.getString("fieldnumber")).collect(Collectors.joining(","));
    }

    @Test
    void newDimensionGetsTheSystemAndSourceDrivesTheFieldRows() {
        Host host = HostData.host("/system-data.json");
        FormView view = newDimension(host);
        IDataModel model = view.getModel();

        // A new dimension gets system 1, disabled, and dimension type "1".
        assertEquals(1L, ((DynamicObject) model.getValue("system")).getPkValue());
        assertEquals("1", model.getValue("dimensiontype"));
        assertTrue(host.output().contains("pa_dimension: enable false [system]"));

        // Choosing bd_material fills the rows number,name and sets typefield to group with
        // grouptype bd_materialgroup. The number typed as MAT2 is kept lower-cased as mat2.
        model.setValue("dimensionsource", "bd_material");
        model.setValue("number", "MAT2");

        assertEquals("number,name", fieldNumbers(model));
        assertEquals("group", model.getValue("typefield"));
        assertEquals("bd_materialgroup", model.getValue("grouptype"));
        assertEquals("mat2", model.getValue("number"));
    }

    @Test
    void dimensionTypeResetsRowsForAssistantDataAndPeriod() {
        Host host = HostData.host("/system-data.json");
        IDataModel model = newDimension(host).getModel();
        model.setValue("dimensionsource", "bd_material");

        // Type "2" keeps the rows number,name but clears the source. Type "4" forces source
        // pa_analysisperiod, gives ten period rows and adds one entryentityenums row.
        model.setValue("dimensiontype", "2");
        assertEquals("number,name", fieldNumbers(model));
        assertNull(model.getValue("dimensionsource"));

        model.setValue("dimensiontype", "4");
        assertEquals("number,name,year,semiannual,quarter,month,yquarter,ymonth,isadjust,hierarchical", fieldNumbers(model));
        assertEquals("pa_analysisperiod", ((DynamicObject) model.getValue("dimensionsource")).getPkValue());
        assertEquals(1, model.getEntryRowCount("entryentityenums"));
    }

    @Test
    void sourceF7OffersOnlyBaseDataForms() {
        Host host = HostData.host("/system-data.json");
        // Only base-data forms are offered, in key order: the material form, its group form and
        // the analysis period.
        List<DynamicObject> offered = newDimension(host).f7("dimensionsource", -1);

        assertEquals("bd_material,bd_materialgroup,pa_analysisperiod",
                offered.stream().map(o -> String.valueOf(o.getPkValue())).collect(Collectors.joining(",")));
    }

    @Test
    void newEntryNeedsASourceThenItsPropertyDialogFillsTheRows() {
        Host host = HostData.host("/system-data.json");
        FormView view = newDimension(host);

        // With no source, newentry only shows a tip and opens no dialog. Once bd_material is set,
        // it opens pa_basepropertyref, and pressing OK unchanged yields number,name.
        view.itemClick("advcontoolbarap", "newentry");
        assertTrue(host.output().contains("pa_dimension: tip: 请按要求填写“维度来源”。"));

        view.getModel().setValue("dimensionsource", "bd_material");
        view.itemClick("advcontoolbarap", "newentry");
        FormView dialog = host.current();
        assertEquals("pa_basepropertyref", dialog.getEntityId());
        dialog.click("btnok");

        assertEquals("number,name", fieldNumbers(view.getModel()));
    }

    @Test
    void fieldsChosenInThePropertyDialogAreLeftToSave() {
        Host host = HostData.host("/system-data.json");
        // Dimension 11 is opened directly and already holds number,name. Checking name again in
        // the tree adds no duplicate row, but the model is still marked changed, so the save is
        // left to the user.
        FormView view = host.open("pa_dimension", 11L);
        view.itemClick("advcontoolbarap", "newentry");
        FormView dialog = host.current();
        ((TreeView) dialog.getControl("fieldtree")).check("name", true);
        dialog.click("btnok");

        assertEquals("number,name", fieldNumbers(view.getModel()));
        assertTrue(view.getModel().getDataChanged());
    }

    @Test
    void mustInputGroupStopsTheSave() {
        Host host = HostData.host("/system-data.json");
        FormView view = newDimension(host);
        view.getModel().setValue("dimensionsource", "bd_material");
        // With a bd_material source the group is required, so this save stops with an error even
        // though the number is valid.
        view.getModel().setValue("number", "mat2");

        view.invokeOperation("save");

        assertTrue(host.output().contains("pa_dimension: error: 请填写“分组”。"));
    }

    @Test
    void savingARenamedDimensionRenamesItsFieldInTheModelTables() {
        Host host = HostData.host("/system-data.json");
        FAFAnalysisSystemConfigEditTest.bindConfig(host, null);
        ((ListView) host.find("pa_dimension")).showBill(11L);
        FormView view = host.current();

        view.getModel().setValue("name", "物料新");
        // Setting group 81 lets the save pass the group check. The new name then becomes the
        // display name of property material in both fafm_sales and fafm_sales_d, read back through
        // the global Meta registry.
        view.getModel().setValue("group", 81L);
        view.invokeOperation("save");

        assertEquals("物料新", Meta.get("fafm_sales").getEntityType().getProperty("material").getDisplayName().toString());
        assertEquals("物料新", Meta.get("fafm_sales_d").getEntityType().getProperty("material").getDisplayName().toString());
        assertTrue(host.output().contains("pa_anasystemconfig: updated"));
    }

    @Test
    void referencedDimensionLocksItsSource() {
        Host host = HostData.host("/system-data.json");

        // Dimension 11, whose field sits in the model tables, opens with number, system, type and
        // both source fields disabled, in a single enable line.
        FormView view = host.open("pa_dimension", 11L);

        assertTrue(host.output().contains("pa_dimension: enable false [number, system, dimensiontype, dimensionsource, assistantsource]"));
        assertEquals("pa_dimension", view.getEntityId());
    }
}
