/*
 * Tests the datasource config form when the data source type is "5", where rows are filled through
 * dialogs. Each click opens a dialog that the test reaches with host.current(). Its btnok writes
 * the choice back into the config form's model. The parameter dialog must be completed first, or
 * dimension clicks only give a tip.
 */
package kd.macc.faf.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class FAFDatasourceConfigEditOlapTest {

    @Test
    void parameterDialogSetsTheModelAndItsCube() {
        Host host = FAFDatasourceConfigEditTest.host();
        FormView view = host.open("pa_datasourceconfig");
        view.getModel().setValue("datasource_type", "5");

        view.click("paramsrcname");
        // The parameter dialog's OK with no value set gives a tip naming the missing 体系 parameter.
        FormView dialog = host.current();
        dialog.click("btnok");
        assertTrue(host.output().contains("pa_srcparam_setting: tip: 请设置参数：体系。"));
        dialog.click("paramvalue", 0);
        ListView models = (ListView) host.current();
        models.select(Arrays.asList(3000000011L));
        // The chosen model reaches the dialog through returnDataToParent. Closing the list then
        // makes the dialog current again, so its OK can be clicked.
        models.returnDataToParent(models.getSelectedRows());
        models.close();
        dialog.click("btnok");

        assertEquals("合并一", view.getModel().getValue("paramsrcname"));
        // Besides the name, the model's cube number is kept as JSON in the hidden tag field.
        assertTrue(((String) view.getModel().getValue("paramsrc_tag")).contains("\"cube\":\"M1\""));
    }

    @Test
    void dimensionAndMemberDialogsFillTheRow() {
        Host host = FAFDatasourceConfigEditTest.host();
        FormView view = host.open("pa_datasourceconfig", 502L);
        IDataModel model = view.getModel();
        model.createNewEntryRow("entryentity");

        // A member click before any dimension is chosen gives a tip and opens nothing.
        view.click("dimensionval", 0);
        assertTrue(host.output().contains("pa_datasourceconfig: tip: 请先选择维度字段。"));
        view.click("dimensionfield", 0);
        FormView dimensions = host.current();
        ((EntryGrid) dimensions.getControl("dimensionentry")).selectRows(new int[]{2});
        dimensions.click("btnok");
        assertEquals("Account", model.getValue("dimensionnum", 0));

        view.click("dimensionval", 0);
        FormView members = host.current();
        ((EntryGrid) members.getControl("memberentry")).selectRows(new int[]{1, 3});
        members.click("btnok");
        assertEquals("库存现金,工商银行", model.getValue("dimensionval", 0));
    }

    @Test
    void dimensionClicksNeedParametersFirst() {
        Host host = FAFDatasourceConfigEditTest.host();
        FormView view = host.open("pa_datasourceconfig");
        view.getModel().setValue("datasource_type", "5");
        view.getModel().createNewEntryRow("entryentity");

        // A new config of type "5" has no parameters set, so the dimension dialog is not opened.
        view.click("dimensionfield", 0);

        assertTrue(host.output().contains("pa_datasourceconfig: tip: 请先进行参数设置。"));
    }
}
