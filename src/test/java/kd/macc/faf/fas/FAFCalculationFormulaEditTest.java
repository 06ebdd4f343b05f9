/*
 * Tests the calculation formula editor, opened by FAFCalculationFormulaEdit.jumpMe from index 103.
 * Clicks on index rows and operator buttons build the formula. The editor shows names in its
 * translation but returns ids on confirm. editor() returns the editor view the host put on top.
 */
package kd.macc.faf.fas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.macc.faf.fas.dto.FAFFormulaResultDTO;

class FAFCalculationFormulaEditTest {

    private static FormView editor(Host host, String formula) {
        FormView index = host.open("pa_fasindex", 103L);
        // The caller plugin has no overrides and only carries the index view, which jumpMe gets
        // both directly and through it.
        AbstractFormPlugin caller = new AbstractFormPlugin() {
        };
        caller.setView(index);
        FAFCalculationFormulaEdit.jumpMe(index, formula, "", caller, Store.load("pa_anasystemsetting", 1L));
        return host.current();
    }

    @Test
    void clicksBuildTheFormulaAndConfirmReturnsIt() {
        // Uses the fas-data fixture from the index test report tests.
        Host host = FAFIndexTestRptPluginTest.host();
        FormView view = editor(host, "");
        EntryGrid indexes = view.getControl("indexentry");

        view.invokeOperation("confirm");
        assertTrue(host.output().contains("pa_fasfomulacalculation: error: 表达式不能为空。"));
        indexes.click(0);
        view.click("button_minus");
        indexes.click(1);
        // Row 0 and row 1 are the indexes named 收入 and 成本, shown by name in brackets.
        assertEquals("[收入]-[成本]", view.getModel().getValue("text_formulatranslation"));
        view.invokeOperation("confirm");

        FAFFormulaResultDTO result = (FAFFormulaResultDTO) view.getReturnData();
        // The returned formula uses the index numbers I1 and I2 instead of names, and confirming
        // closes the editor back to the index form.
        assertEquals("[I1]-[I2]", result.getFormula());
        assertEquals("pa_fasindex", host.current().getEntityId());
    }

    @Test
    void closingWithChangesAsksFirst() {
        Host host = FAFIndexTestRptPluginTest.host();
        FormView view = editor(host, "[I1]");
        view.click("button_clear");

        // After clear the formula differs from the "[I1]" it opened with, so close asks first and
        // the editor stays current until Yes.
        view.close();
        assertEquals(view, host.current());
        view.answer(MessageBoxResult.Yes);

        assertEquals("pa_fasindex", host.current().getEntityId());
    }
}
