/*
 * Tests the data supplementary form, which lists analysis models as cards and shows the
 * detail-table list of the chosen model. Each test builds its own host from the model fixture and
 * binds the form, since a plain open is refused for lack of a license. The AfterEach hook resets
 * the permitted orgs, so a test that empties them leaves later tests unaffected.
 */
package kd.macc.faf.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.macc.faf.HostData;

class DataSupplementaryFormPluginTest {

    private static FormShowParameter supplementary() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("faf_datasupplementary");
        return parameter;
    }

    /**
     * Runs after every test, so the empty org list set in one test does not carry into the next.
     */
    @AfterEach
    void allOrgs() {
        RequestContext.get().setPermOrgs(null);
    }

    @Test
    void supplementIsLicensedAndOpeningRefuses() {
        Host host = HostData.host("/model-data.json");
        host.open(supplementary());

        assertTrue(host.output().contains("faf_datasupplementary: refused: 没有应用“faf”中“faf_datasupplementary”的许可，请联系管理员。"));
    }

    @Test
    void eachModelCardShowsTheImportedRowsOfItsDetailTable() {
        Host host = HostData.host("/model-data.json");
        FormView view = host.bind(supplementary());
        assertTrue(host.output().contains("faf_datasupplementary: shows fafm_cost_d {\"analysis_system\":1,\"analysis_model\":33}"));

        ((EntryGrid) view.getControl("entryentity")).click(1);
        assertTrue(host.output().contains("faf_datasupplementary: shows fafm_sales_d {\"analysis_system\":1,\"analysis_model\":31}"));
    }

    @Test
    void searchKeepsTheModelsOfMatchingSystems() {
        Host host = HostData.host("/model-data.json");
        FormView view = host.bind(supplementary());
        Search search = view.getControl("searchap");

        search.enter("体系二");
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        search.enter("体系一");
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void aUserWithoutPermittedOrgsIsToldSo() {
        Host host = HostData.host("/model-data.json");
        // An empty list, unlike the null restored after each test, means the user has no permitted
        // orgs, so binding only tips.
        RequestContext.get().setPermOrgs(Collections.emptyList());
        host.bind(supplementary());

        assertTrue(host.output().contains("faf_datasupplementary: tip: 您没有数据补录的查询权限，请联系管理员添加权限。"));
    }

    /**
     * Model 31 is marked as version "0" after binding; clicking its card tips that it must be
     * upgraded and closes the detail list already shown for model 33.
     */
    @Test
    void anOldVersionModelClosesTheShownListWithATip() {
        Host host = HostData.host("/model-data.json");
        FormView view = host.bind(supplementary());
        DynamicObject model = Store.load("pa_analysismodel", 31L);
        model.set("version", "0");
        Store.save(model);

        ((CardEntry) view.getControl("entryentity")).entryRowClick(1);

        assertTrue(host.output().contains("faf_datasupplementary: tip: 分析模型[销售分析]为旧版本，请先升级分析模型。"));
        assertTrue(host.output().contains("fafm_cost_d: closed"));
    }
}
