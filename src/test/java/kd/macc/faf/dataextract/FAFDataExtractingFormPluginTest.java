/*
 * Tests data extraction and related model forms against extract-data. These cover fetching by
 * period or by date range into detail and summary tables, and confirmation before fetching again.
 * They also cover refusal for closed periods or busy models, recalculation of calculated measures,
 * and making generated data. bind opens a form through FormShowParameter, and extraction fills
 * system 1, model 100, org 1 and a period. Several checks call tick on progressbarap before
 * asserting on stored rows or statusinfo.
 */
package kd.macc.faf.dataextract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.HostData;
import kd.macc.faf.helper.DLockHelper;

class FAFDataExtractingFormPluginTest {

    private static FormView bind(Host host, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return host.bind(parameter);
    }

    /**
     * org takes an array of ids while accountperiod takes a single id.
     */
    private static FormView extraction(Host host, long period) {
        FormView view = bind(host, "pa_dataextracting");
        view.getModel().setValue("analysis_system", 1L);
        view.getModel().setValue("analysismodel", 100L);
        view.getModel().setValue("org", new Object[]{1L});
        view.getModel().setValue("accountperiod", period);
        return view;
    }

    /**
     * summary reads only the first row, so it relies on fafx_sales holding one summary row, as it
     * does after a fetch for one org and one period.
     */
    private static BigDecimal summary(String field) {
        Map<String, Object> row = Store.rows("fafx_sales").iterator().next();
        return (BigDecimal) row.get(field);
    }

    @Test
    void extractionIsLicensedAndOpeningRefuses() {
        Host host = HostData.host("/extract-data.json");
        host.open("pa_dataextracting");

        assertTrue(host.output().contains("pa_dataextracting: refused: 没有应用“faf”中“pa_dataextracting”的许可，请联系管理员。"));
    }

    @Test
    void fetchDataRunsTheSchemaIntoDetailAndSummaryAndConfirmsBeforeReplacing() {
        Host host = HostData.host("/extract-data.json");
        FormView view = extraction(host, 202L);
        // The first fetch writes two detail rows, one summary row with amount 150 and one
        // pa_periodctrl row. A second fetch asks before replacing. On Yes there are still two
        // detail rows, not four.
        view.invokeOperation("fetchdata");
        ((ProgressBar) view.getControl("progressbarap")).tick();
        assertEquals(2, Store.rows("fafx_sales_d").size());
        assertEquals(0, new BigDecimal(150).compareTo(summary("amount")));
        assertEquals(1, Store.rows("pa_periodctrl").size());

        view.invokeOperation("fetchdata");
        assertTrue(host.output().contains("pa_dataextracting: confirm: 所选组织和期间已获取过数据，重新获取将覆盖原先获取的数据，是否继续？ YesNo"));
        view.answer(MessageBoxResult.Yes);
        assertEquals(2, Store.rows("fafx_sales_d").size());

        view.click("viewdata");
        assertTrue(host.output().stream().anyMatch(line -> line.startsWith("pa_dataextracting: shows pa_data_review2")));
    }

    @Test
    void aFetchFailingPartwayKeepsTheDetailFetchedBeforeAndShowsTheError() {
        Host host = HostData.host("/extract-data.json");
        FormView view = bind(host, "pa_dataextracting");
        view.getModel().setValue("analysis_system", 1L);
        view.getModel().setValue("analysismodel", 102L);
        view.getModel().setValue("org", new Object[]{1L});
        // Model 102 is fetched by date range instead of by period, and this fetch writes four
        // fafx_day_d rows.
        view.getModel().setValue("range_startdate", "2024-02-01");
        view.getModel().setValue("range_enddate", "2024-02-29");
        view.invokeOperation("fetchdata");
        assertEquals(4, Store.rows("fafx_day_d").size());

        // The second dimension mapping of schema 401 gets dimensionselecttype "2" and default
        // 2024/02/01, which the next fetch rejects as not a date. The four rows fetched earlier
        // must remain, and statusinfo carries the error.
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(401L, "pa_syncdataschema");
        DynamicObject date = schema.getDynamicObjectCollection("dimensionmapentry").get(1);
        date.set("dimensionselecttype", "2");
        date.set("dimdefaultvalue", "2024/02/01");
        Store.save(schema);
        view.invokeOperation("fetchdata");
        view.answer(MessageBoxResult.Yes);
        ((ProgressBar) view.getControl("progressbarap")).tick();

        assertEquals(4, Store.rows("fafx_day_d").size());
        assertEquals("取数时发生错误。error:维度“日期”的值“2024/02/01”不是日期。", view.getModel().getValue("statusinfo"));
    }

    @Test
    void extractionRefusesMissingChoicesClosedPeriodsAndBusyModels() {
        Host host = HostData.host("/extract-data.json");
        FormView view = bind(host, "pa_dataextracting");
        // Opening the analysismodel F7 before a system is chosen gives the tip asking for the
        // analysis system first.
        view.f7("analysismodel", -1);
        assertTrue(host.output().contains("pa_dataextracting: tip: 请先录入“分析体系”。"));

        view = extraction(host, 203L);
        // A pa_periodctrl record with status "1" for model 100, org 1 and period 203 makes the
        // fetch stop with the closed-period tip.
        DynamicObject closed = BusinessDataServiceHelper.newDynamicObject("pa_periodctrl");
        closed.set("analysis_model", 100L);
        closed.set("org", 1L);
        closed.set("period", 203L);
        closed.set("status", "1");
        Store.save(closed);
        view.invokeOperation("fetchdata");
        assertTrue(host.output().contains("pa_dataextracting: tip: 期间已关闭，不允许取数。"));

        view.getModel().setValue("accountperiod", 202L);
        // While the lock from getMOPLockKey(100) is held, the fetch reports that the model is
        // running another data task, and no fafx_sales_d rows are written.
        DLock busy = DLock.create(DLockHelper.getMOPLockKey(100L));
        busy.tryLock(0);
        view.invokeOperation("fetchdata");
        busy.unlock();
        assertTrue(host.output().contains("pa_dataextracting: confirm: 分析模型正在执行其他数据任务，请稍后再试。 OK"));
        assertTrue(Store.rows("fafx_sales_d").isEmpty());
    }

    @Test
    void recalculationComputesTheCalculatedMeasuresOfTheSummaryRows() {
        Host host = HostData.host("/extract-data.json");
        extraction(host, 202L).invokeOperation("fetchdata");
        FormView view = bind(host, "pa_recalcmeasure");
        view.getModel().setValue("analysis_system", 1L);
        view.getModel().setValue("analysismodel", 100L);
        view.getModel().setValue("org", new Object[]{1L, 2L});
        // Recalculating model 100 for orgs 1 and 2 and period 202 is expected to set price on the
        // summary row to 10.
        view.getModel().setValue("accountperiod", new Object[]{202L});
        view.click("recalc");

        assertEquals(0, BigDecimal.TEN.compareTo(summary("price")));
    }

    private static FormView makeData(Host host) {
        FormView view = bind(host, "faf_model_makedata");
        view.getModel().setValue("analysis_system", 1L);
        view.getModel().setValue("analysismodel", 101L);
        view.getModel().setValue("org", new Object[]{1L, 2L});
        view.getModel().setValue("accountperiod", new Object[]{202L});
        view.getModel().setValue("account", new Object[]{801L, 802L});
        view.getModel().setValue("data_count", 7);
        view.getModel().setValue("dim_aggr_rate", 50);
        return view;
    }

    @Test
    void makeDataGeneratesRowsAndSummarisesThem() {
        Host host = HostData.host("/extract-data.json");
        FormView view = makeData(host);
        view.click("make_data");
        ((ProgressBar) view.getControl("progressbarap")).tick();

        // With data_count 7 and dim_aggr_rate 50, the seven fafx_acc_d rows summarise into three
        // fafx_acc rows, and statusinfo reports completion.
        assertEquals(7, Store.rows("fafx_acc_d").size());
        assertEquals(3, Store.rows("fafx_acc").size());
        assertEquals("造数已完成。", view.getModel().getValue("statusinfo"));
    }

    @Test
    void makeDataByDateMakesRowsOnlyWithinTheRange() {
        Host host = HostData.host("/extract-data.json");
        FormView view = bind(host, "faf_model_makedata");
        view.getModel().setValue("analysis_system", 1L);
        view.getModel().setValue("analysismodel", 102L);
        view.getModel().setValue("org", new Object[]{1L});
        view.getModel().setValue("account", new Object[]{801L});
        // Only the two days in the range may appear as bizdate in fafx_day; %tF formats each date
        // as year-month-day.
        view.getModel().setValue("range_startdate", "2025-01-03");
        view.getModel().setValue("range_enddate", "2025-01-04");
        view.getModel().setValue("data_count", 6);
        view.click("make_data");

        assertEquals("[2025-01-03, 2025-01-04]", Store.rows("fafx_day").stream()
                .map(row -> String.format("%tF", row.get("bizdate"))).distinct().sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void makeDataForAPeriodOfAnotherSourceEndsInItsProgress() {
        Host host = HostData.host("/extract-data.json");
        // Dimension 12's source is changed to bd_accountview first. The run is then expected to
        // end with statusinfo starting with the make-data error text, and the test expects nothing
        // to be thrown.
        DynamicObject period = BusinessDataServiceHelper.loadSingle(12L, "pa_dimension");
        period.set("dimensionsource", "bd_accountview");
        Store.save(period);
        FormView view = makeData(host);
        view.click("make_data");
        ((ProgressBar) view.getControl("progressbarap")).tick();

        assertTrue(view.getModel().getValue("statusinfo").toString().startsWith("造数时发生错误。"));
    }

    @Test
    void makeDataWhileTheModelIsLockedEndsWithTheErrorInItsProgress() {
        Host host = HostData.host("/extract-data.json");
        FormView view = makeData(host);
        // The lock from getMLockKey("fafx_acc_d") is held while make_data is clicked. Nothing is
        // written, and statusinfo names the failure to get the model's lock. That error is still
        // shown after tick, even though the lock was released before it.
        DLock busy = DLock.create(DLockHelper.getMLockKey("fafx_acc_d"));
        busy.tryLock(0);
        view.click("make_data");
        busy.unlock();
        ((ProgressBar) view.getControl("progressbarap")).tick();

        assertTrue(Store.rows("fafx_acc_d").isEmpty());
        assertEquals("造数时发生错误。error:获取分析模型的分布式锁失败。", view.getModel().getValue("statusinfo"));
    }
}
