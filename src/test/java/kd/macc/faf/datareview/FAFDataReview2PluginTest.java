/*
 * Tests the data review report "pa_data_review2" through a Host built from review-data.json. Each
 * test either binds or opens the form with a ReportShowParameter, sometimes after loading extra
 * rows into the host, and then checks the shown rows or the host's output lines. review() supplies
 * system, model, period and the F7 flag, so its rows can be checked without calling refresh. The
 * hyperlink tests read each newly opened view through host.current(). The host also keeps state
 * between views within one test, which lets a plain opening pick up an earlier query's filter.
 */
package kd.macc.faf.datareview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.host.Host;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;
import kd.macc.faf.HostData;
import kd.macc.faf.enums.DimensionTypeEnum;

class FAFDataReview2PluginTest {

    /**
     * Every test calls this once, so rows added with host.load stay within that test.
     */
    static Host host() {
        return HostData.host("/review-data.json");
    }

    /** The review opened from another form's F7, behind the licence check: it searches at once. */
    static ReportView review(Host host) {
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("pa_data_review2");
        // The ids match rows in the fixture: system 1, model 31 and period 202, which the rows
        // below show as 2024年2期.
        parameter.setCustomParam("analysis_system", 1L);
        parameter.setCustomParam("analysis_model", 31L);
        parameter.setCustomParam("period", 202L);
        parameter.setCustomParam("FROM_F7", 1);
        return (ReportView) host.bind(parameter);
    }

    @Test
    void openingIsRefusedWithTheLicenceMessage() {
        Host host = host();

        // open() runs the licence check, whereas the other tests call bind(). It returns no view
        // and writes the refusal as the first output line.
        assertNull(host.open("pa_data_review2"));
        assertTrue(host.output().get(0).startsWith("pa_data_review2: refused: "));
    }

    @Test
    void queryShowsSummaryRowsWithTheirDetailsFormatted() {
        Host host = host();
        ReportView view = review(host);

        // Each row starts with its kind, summary or detail, and index 6 holds the row id. Amounts
        // have thousands separators and two decimals. The details 1,000.00 and 500.00 add up to
        // the 1,500.00 of summary 501, and detail rows carry "-" in the last column.
        assertEquals("[[汇总, 体系一, 销售分析, 总部, , 2024年2期, 501, 1, 1,500.00, 1.00], "
                + "[明细, null, null, null, 0, null, 601, 0, 1,000.00, -], [明细, null, null, null, 1, null, 602, 0, 500.00, -]]",
                view.getShownRows().toString());
    }

    @Test
    void orgsPassedInAreTheReportsOrgsAlsoForAUserWithAllOrgs() {
        Host host = host();
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("pa_data_review2");
        parameter.setCustomParam("org", Arrays.asList(2L));
        ReportView view = (ReportView) host.bind(parameter);

        DynamicObjectCollection orgs = (DynamicObjectCollection) view.getModel().getValue("org");
        // The org value is a collection whose rows hold the org in fbasedataid, so the list is [2]
        // only when exactly the passed org is set.
        assertEquals("[2]", orgs.stream().map(row -> row.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList()).toString());
    }

    @Test
    void queryNeedsTheSystemAndModel() {
        Host host = host();
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("pa_data_review2");
        ReportView view = (ReportView) host.bind(parameter);
        // Without system and model parameters, refresh writes a fill-in tip instead of querying.
        // The output is joined into the failure message so a miss shows what was written.
        view.refresh();

        assertTrue(host.output().stream().anyMatch(line -> line.startsWith("pa_data_review2: tip: 请按要求填写")), String.join("\n", host.output()));
        assertTrue(view.getShownRows().isEmpty());
    }

    @Test
    void openedFromAReportLinkItAppliesTheReportFilterAndTheDimensionValues() {
        Host host = host();
        // Adds summary 502 (org 2, amount 1500) and summary 503 (org 1, amount 200), each with one
        // detail.
        host.load(JSON.parseObject("{\"fafm_sales\": [{\"id\": 502, \"org\": 2, \"period\": 202, \"amount\": 1500, \"collectstatus\": 1},"
                + " {\"id\": 503, \"org\": 1, \"period\": 202, \"amount\": 200, \"collectstatus\": 1}], \"fafm_sales_d\": "
                + "[{\"id\": 603, \"org\": 2, \"period\": 202, \"amount\": 1500, \"datastatus\": \"1\", \"summaryid\": 502},"
                + " {\"id\": 604, \"org\": 1, \"period\": 202, \"amount\": 200, \"datastatus\": \"1\", \"summaryid\": 503}]}"));
        SimpleFilterRow amount = new SimpleFilterRow();
        amount.setFieldName("amount");
        // The origin filter keeps summaries whose amount is greater than 1000.
        amount.setCompareType(CompareTypeEnum.GREATER.getId());
        amount.setValue(new ArrayList<>(Collections.singletonList(new FilterValue(1000))));
        FilterCondition origin = new FilterCondition();
        origin.getFilterRow().add(amount);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("pa_data_review2");
        parameter.setCustomParam("analysis_system", 1L);
        parameter.setCustomParam("analysis_model", 31L);
        parameter.setCustomParam("period", 202L);
        parameter.setCustomParam("FROM_HyperLink", 1);
        parameter.setCustomParam("originFilterJson", SerializationUtils.toJsonString(origin));
        // The grid column filter limits org to the database-type value O1, given as a JSON map
        // from field to a type and value list.
        parameter.setCustomParam("filterGridColumn", JSON.toJSONString(Collections.singletonMap("org",
                Tuple.create(DimensionTypeEnum.DATABASE, Collections.singletonList("O1")))));

        ReportView view = (ReportView) host.bind(parameter);

        // 503 fails the amount filter because 200 is not above 1000. 502 passes it but, with org
        // 2, is not kept under the org value. Only 501 and its details remain, and 602 at 500
        // still shows under its summary.
        assertEquals("[501, 601, 602]", view.getShownRows().stream().map(row -> row.get(6)).collect(Collectors.toList()).toString());
    }

    @Test
    void openedPlainlyItReloadsTheLastQuerysFilter() {
        Host host = host();
        host.load(JSON.parseObject("{\"fafm_sales\": [{\"id\": 502, \"org\": 2, \"period\": 202, \"amount\": 70, \"collectstatus\": 1}], \"fafm_sales_d\": "
                + "[{\"id\": 603, \"org\": 2, \"period\": 202, \"amount\": 70, \"datastatus\": \"1\", \"summaryid\": 502}]}"));
        ReportView last = review(host);
        // Runs a query filtered on org 2 so the host keeps that filter as the last query's.
        last.getModel().setValue("org", new Object[]{2L});
        last.refresh();
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("pa_data_review2");
        ReportView view = (ReportView) host.bind(parameter);
        // This parameter carries no system or model, which alone would give the empty result seen
        // above. Rows 502 and 603 appear only because the org-2 filter and the query values are
        // taken from the earlier query.
        view.refresh();

        assertEquals("[502, 603]", view.getShownRows().stream().map(row -> row.get(6)).collect(Collectors.toList()).toString());
    }

    @Test
    void sourceDataLinkOpensTheSourceBill() {
        Host host = host();
        ReportView view = review(host);

        // Row 1 is detail 601; its data status link opens the voucher form.
        view.clickHyperLink("datastatus", 1);

        assertEquals("gl_voucher", host.current().getEntityId());
    }

    @Test
    void processDataLinksTraceTheSummaryAndItsDetails() {
        Host host = host();
        // Row 2 is detail 602; its link opens the source trace with summary 501 and this detail
        // under it.
        review(host).clickHyperLink("datastatus", 2);
        ReportView source = (ReportView) host.current();
        assertEquals("pa_reviewsource", source.getEntityId());
        assertEquals("[[null, 体系一, 查看, 销售分析, 总部, 2024年2期, 501, 1, , 1,500.00, -], "
                + "[1, null, null, null, 总部, 2024年2期, 602, 0, 1, 500.00, -]]", source.getShownRows().toString());

        // Row 0's operation cell opens the second trace view. There summary 501 shows 1,000.00,
        // the amount of detail 601, instead of the 1,500.00 seen in the main review.
        source.clickHyperLink("report_operation", 0);

        ReportView detail = (ReportView) host.current();
        assertEquals("pa_reviewsource2", detail.getEntityId());
        assertEquals("[[1, 体系一, 销售分析, 总部, , 2024年2期, 501, 1, 1,000.00, -], "
                + "[null, null, null, null, 0, null, 601, 0, 1,000.00, -]]", detail.getShownRows().toString());
    }

    @Test
    void executionLogViewShowsTheRowsOfOneRun() {
        Host host = host();
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("pa_reviewexeclog");
        // The view is keyed by one run's log id and sub-log id. The system and model names come in
        // as display strings, and colouring is switched off.
        parameter.setCustomParam("execlogid", 7001L);
        parameter.setCustomParam("subexeclogid", 7101L);
        parameter.setCustomParam("report_analysis", "体系一");
        parameter.setCustomParam("report_analysis_model", "销售分析");
        parameter.setCustomParam("id", 0L);
        parameter.setCustomParam("isNeedColor", false);
        ReportView view = (ReportView) host.bind(parameter);
        view.refresh();

        assertEquals("[[null, 体系一, 查看, 销售分析, 总部, 2024年2期, 501, 1, , 500.00, -], "
                + "[null, null, null, null, 总部, 2024年2期, 602, 0, 1, 500.00, -]]", view.getShownRows().toString());
    }
}
