/*
 * Checks the analysis-system configuration page pa_anasystemconfig against a host built from the
 * system-data fixture. A plain open by form id is refused, while binding with a system id shows
 * the system's name, counts and embedded dimension list. The tests also cover the setting links,
 * the edit callback and the confirm raised from return data. bindConfig is the shared way into the
 * page, and FAFDimensionEditTest and FAFDimensionListTest reuse it. Assertions read label text
 * from the bound view and the lines the host writes to its output.
 */
package kd.macc.faf.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.macc.faf.HostData;

class FAFAnalysisSystemConfigEditTest {

    /**
     * Binds the page instead of opening it, passing anaSystemId 1 and returnData as custom params;
     * returnData may be null, as most callers pass. The embedded pa_dimension list becomes
     * reachable through host.find only after this bind.
     */
    static FormView bindConfig(Host host, Map<String, Object> returnData) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pa_anasystemconfig");
        parameter.setCustomParam("anaSystemId", 1L);
        parameter.setCustomParam("returnData", returnData);
        return host.bind(parameter);
    }

    /**
     * The control is cast to Label, so key must name a label control or the cast throws
     * ClassCastException.
     */
    private static String label(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    @Test
    void openingIsRefusedWithTheLicenceMessage() {
        Host host = HostData.host("/system-data.json");

        // Without the custom params the open yields no view, and the first output line carries the
        // refusal; only its prefix is checked, so the message text itself may change.
        assertNull(host.open("pa_anasystemconfig"));
        assertTrue(host.output().get(0).startsWith("pa_anasystemconfig: refused: "));
    }

    @Test
    void pageShowsTheSystemItsCountsAndItsDimensionList() {
        Host host = HostData.host("/system-data.json");
        FormView config = bindConfig(host, null);

        assertEquals("体系一", label(config, "name"));
        assertEquals("S1", label(config, "number"));
        assertEquals("财务云", label(config, "modulerange"));
        // Counts are compared as label strings: "2" dimensions agrees with the two rows the
        // embedded list holds at the end of this test.
        assertEquals("2", label(config, "label_dim_number"));
        assertEquals("1", label(config, "label_metric_number"));
        assertEquals("1", label(config, "label_module_number"));
        assertEquals("1", label(config, "label_mapping_number"));
        assertEquals("2", label(config, "label_syncSchema_number"));
        assertTrue(host.output().contains("pa_anasystemconfig: visible false [unable]"));
        ListView list = (ListView) host.find("pa_dimension");
        assertEquals("pa_dimension", list.getEntityId());
        assertEquals(2, list.getRows().size());
    }

    @Test
    void settingLinksOpenTheirListsInsideThePage() {
        Host host = HostData.host("/system-data.json");
        FormView config = bindConfig(host, null);

        // The click opens pa_syncdataschema inside the page, so its parent view is the config
        // page, and the link's block is restyled with the theme colour.
        config.click("syncschema_setting");

        assertEquals(config, host.find("pa_syncdataschema").getParentView());
        assertTrue(host.output().contains("pa_anasystemconfig: style syncschema_setting_block {bc=themeColor}"));
    }

    @Test
    void editOpensTheSystemAndItsCallbackRefreshesThePage() {
        Host host = HostData.host("/system-data.json");
        FormView config = bindConfig(host, null);

        // Edit makes pa_anasystemsetting the current view. The steps then run as a user would:
        // change the name, save, return "1" to the parent, and close. The config page's refresh,
        // and its new name label, are checked only after close.
        config.click("edit");
        assertEquals("pa_anasystemsetting", host.current().getEntityId());
        host.current().getModel().setValue("name", "体系甲");
        host.current().invokeOperation("save");
        host.current().returnDataToParent("1");
        host.current().close();

        assertTrue(host.output().contains("pa_anasystemconfig: updated"));
        assertEquals("体系甲", label(config, "name"));
    }

    @Test
    void failedTableCreationOffersToOpenTheModel() {
        Host host = HostData.host("/system-data.json");
        Map<String, Object> returnData = new HashMap<>();
        // A "false" createTabelFlag (key spelled as the page reads it) together with modelId 31
        // makes updateView raise a Yes/No confirm. Answering Yes opens analysis model 31, whose
        // fixture name is 销售分析.
        returnData.put("createTabelFlag", "false");
        returnData.put("modelId", 31L);
        FormView config = bindConfig(host, returnData);
        config.updateView();

        config.answer(MessageBoxResult.Yes);

        // Exactly one confirm line is expected, so binding and updateView together must not raise
        // it twice.
        assertEquals(1, host.output().stream().filter(line -> line.startsWith(
                "pa_anasystemconfig: confirm: 分析模型自动创建数据表失败，请前往分析模型手工重试。 YesNo")).count());
        assertEquals("pa_analysismodel", host.current().getEntityId());
        assertEquals("销售分析", host.current().getModel().getValue("name").toString());
    }
}
