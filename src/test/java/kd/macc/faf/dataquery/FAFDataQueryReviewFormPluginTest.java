package kd.macc.faf.dataquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.kingdee.bos.qing.api.customtable.model.CustomHyperParam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;
import kd.macc.faf.HostData;
import kd.macc.faf.qing.QingRptfafModelQueryLink;

class FAFDataQueryReviewFormPluginTest {

    private static ReportShowParameter dataQuery() {
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("faf_data_query");
        return parameter;
    }

    /**
     * Queries system 1, model 31, period 202 and organisation 1. The datatype is left at its
     * default, which gives summary rows.
     */
    private static ReportView summaryQuery(Host host) {
        ReportView view = (ReportView) host.bind(dataQuery());
        view.getModel().setValue("anasystem", 1L);
        view.getModel().setValue("anamodel", 31L);
        view.getModel().setValue("bdperiod", 202L);
        view.getModel().setValue("org", new Object[]{1L});
        view.refresh();
        return view;
    }

    @Test
    void dataQueryIsLicensedAndOpeningRefuses() {
        Host host = HostData.host("/review-data.json");
        host.open(dataQuery());

        assertTrue(host.output().contains("faf_data_query: refused: 没有应用“faf”中“faf_data_query”的许可，请联系管理员。"));
    }

    @Test
    void queryNeedsASystemThenShowsTheSummaryOrDetailRows() {
        Host host = HostData.host("/review-data.json");
        ((ReportView) host.bind(dataQuery())).refresh();
        assertTrue(host.output().contains("faf_data_query: tip: 分析体系不能为空。"));

        ReportView view = summaryQuery(host);
        // Summary rows link with "查看明细". Detail rows, datatype "2", link with "查看来源".
        assertTrue(host.output().contains("faf_data_query: report rows [[查看明细, 202, 1500, 1]]"));
        view.getModel().setValue("datatype", "2");
        view.refresh();
        assertTrue(host.output().contains("faf_data_query: report rows [[查看来源, 202, 500, -], [查看来源, 202, 1000, -]]"));
    }

    @Test
    void aModelOnAnalysisPeriodsTakesThePeriodCoveringToday() {
        Host host = HostData.host("/review-data.json");
        ReportView view = (ReportView) host.bind(dataQuery());
        view.getModel().setValue("anasystem", 1L);
        view.getModel().setValue("anamodel", 32L);

        // Model 32 uses analysis periods, and period 42 is the one covering today.
        assertEquals(42L, ((DynamicObject) view.getModel().getValue("paperiod")).getPkValue());
    }

    @Test
    void aModelOnPeriodsOfOneTypeTakesThePeriodOfThatTypeCoveringToday() {
        Host host = HostData.host("/review-data.json");
        // Both period types have a period covering any current date. Dimension 14 reads the type
        // from "periodtype" and is set to group 2, so period 302 is picked.
        host.load(JSON.parseObject("{\"bd_period_type\": [{\"id\": 1}, {\"id\": 2}], \"bd_period\": ["
                + "{\"id\": 301, \"periodtype\": 1, \"begindate\": \"2000-01-01\", \"enddate\": \"2999-12-31\"}, "
                + "{\"id\": 302, \"periodtype\": 2, \"begindate\": \"2000-01-01\", \"enddate\": \"2999-12-31\"}], "
                + "\"pa_dimension\": [{\"id\": 14, \"number\": \"weekperiod\", \"system\": 1, \"dimensiontype\": \"1\", \"dimensionsource\": \"bd_period\", "
                + "\"typefield\": \"periodtype\", \"grouptype\": \"bd_period_type\", \"group\": 2}], "
                + "\"pa_analysismodel\": [{\"id\": 33, \"analysis_system\": 1, \"enable\": \"1\", \"version\": \"1\", \"dimension_entry\": [{\"dimension\": 14, \"necessity_dim\": \"1\"}]}]}"));
        ReportView view = (ReportView) host.bind(dataQuery());
        view.getModel().setValue("anasystem", 1L);
        view.getModel().setValue("anamodel", 33L);

        assertEquals(302L, ((DynamicObject) view.getModel().getValue("bdperiod")).getPkValue());
    }

    @Test
    void summaryRowsLinkToTheDetailQueryAndTheQingView() {
        Host host = HostData.host("/review-data.json");
        ReportView view = summaryQuery(host);
        view.clickHyperLink("field_review_detail", 0);
        assertTrue(host.output().contains("faf_data_query: shows faf_dataquery_d {}"));

        view.invokeOperation("qinganalysis");
        assertTrue(host.output().contains("faf_dataquery_qing: qing columns [period 期间, amount 金额, rate 占比]"));
        assertTrue(host.output().contains("faf_dataquery_qing: qing row [202, 1500, 1]"));
    }

    @Test
    void detailDrillQueriesTheGivenDetailRowsOfTheGivenOrgs() {
        Host host = HostData.host("/review-data.json");
        // Row 603 belongs to summary 501 but to organisation 2. The drill keeps only organisation
        // 1, so only row 602 is shown although both ids are passed.
        host.load(JSON.parseObject("{\"fafm_sales_d\": [{\"id\": 603, \"org\": 2, \"period\": 202, \"amount\": 70, \"summaryid\": 501}]}"));
        // the drill of a summary row (FAFDataQueryReviewFormPlugin L620-627): the query's items, detail data of the row's ids
        ReportShowParameter drill = new ReportShowParameter();
        drill.setFormId("faf_dataquery_d");
        // Reusing the summary query's parameter carries system, model, period and organisation
        // into the drill.
        drill.setQueryParam(summaryQuery(host).getQueryParam());
        drill.getReportQueryParam().getFilter().addFilterItem("datatype", "2");
        drill.getReportQueryParam().getFilter().addFilterItem("detailids", "[602, 603]");
        FormView detail = host.bind(drill);
        assertTrue(host.output().contains("faf_dataquery_d: report rows [[查看来源, 202, 500, -]]"));
        // The drill form's organisation field is filled from the query's organisation 1.
        assertEquals("总部", ((DynamicObjectCollection) detail.getModel().getValue("org")).get(0).getDynamicObject("fbasedataid").getString("name"));
    }

    @Test
    void filterGridRowsLimitTheQuery() {
        Host host = HostData.host("/review-data.json");
        ReportView view = summaryQuery(host);
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName("amount");
        row.setCompareType("65");
        // With value 800, the filter keeps the detail row of 1000 and drops the one of 500.
        row.setValue(Collections.singletonList(new FilterValue(800)));
        FilterCondition condition = new FilterCondition();
        condition.setFilterRow(Collections.singletonList(row));
        ((FilterGrid) view.getControl("filtergridap")).SetValue(condition);
        view.getModel().setValue("datatype", "2");
        view.refresh();
        assertTrue(host.output().contains("faf_data_query: report rows [[查看来源, 202, 1000, -]]"));
    }

    @Test
    void qingLinkOpensTheModelViewFilteredByTheCellsDimensions() {
        Host host = HostData.host("/review-data.json");
        ReportView view = summaryQuery(host);
        QingRptfafModelQueryLink link = new QingRptfafModelQueryLink();
        Map<String, CustomHyperParam> params = link.initParams();
        // Parameters p1 to p4 give the system, the model, the dimension number and its value.
        // Model "M9" does not exist, so the first jump only shows a tip.
        params.get("p1_system").setValue("S1");
        params.get("p2_model").setValue("M9");
        params.get("p3_number").setValue("org");
        params.get("p4_value").setValue("1");
        Map<String, Object> context = new HashMap<>();
        context.put("view", view);
        link.jump(params, context);
        assertTrue(host.output().contains("faf_data_query: tip: 分析模型(M9)不存在。"));

        params.get("p2_model").setValue("M1");
        link.jump(params, context);
        assertTrue(host.output().contains("faf_modelqueryview: report rows [[查看明细, 202, 1500, 1]]"));
        // The opened view labels its filter with the system and model names.
        assertTrue(host.output().contains("faf_modelqueryview: labelapfilter = 分析体系：体系一； 分析模型：销售分析"));
    }
}
