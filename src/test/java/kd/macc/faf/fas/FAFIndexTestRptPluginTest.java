/*
 * Tests the index test calculation report "pa_fasindex_testcalculate" on fas-data.json. A query
 * needs an index, then computes it from the analysis model's rows for each comparison type chosen.
 * It can also include the indexes the formula uses and send grouped rows to the qing view.
 * margin() opens the report with index 103 and a comparison list, leaving dimension values to each
 * test.
 */
package kd.macc.faf.fas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.macc.faf.HostData;

class FAFIndexTestRptPluginTest {

    static Host host() {
        return HostData.host("/fas-data.json");
    }

    private static ReportView margin(Host host, String comparisons) {
        ReportView view = (ReportView) host.open("pa_fasindex_testcalculate");
        view.getModel().setValue("fasindex", 103L);
        // Comparison codes are kept between commas, leading and trailing too. ",0,1,3," holds
        // three codes, and the rows below show three comparisons per index.
        view.getModel().setValue("comparisontypes", comparisons);
        return view;
    }

    @Test
    void queryNeedsAnIndex() {
        Host host = host();
        ReportView view = (ReportView) host.open("pa_fasindex_testcalculate");

        view.refresh();

        assertTrue(host.output().contains("pa_fasindex_testcalculate: tip: 请先选择“指标”。"));
        assertTrue(view.getShownRows().isEmpty());
    }

    @Test
    void queryComputesTheIndexFromTheModelRows() {
        Host host = host();
        ReportView view = margin(host, ",0,1,3,");
        // Clicking row 0's value opens an org list; returning org 2 shows its name 分部 in the row.
        view.click("valuetext", 0);
        ListView orgs = (ListView) host.current();
        orgs.select(Arrays.asList(2L));
        orgs.returnDataToParent(orgs.getSelectedRows());
        orgs.close();
        assertEquals("分部", view.getModel().getValue("valuetext", 0));
        // Row 1's value is the period id 202.
        view.getModel().setValue("valueids", "202", 1);
        // With processes included, I1 and I2 follow I3 in the rows; the previous-period and growth
        // cells show #DIV/0! here.
        view.getModel().setValue("includeProcess", true);

        view.refresh();

        assertEquals("[[I3, 毛利率, 本期值, 20.00], [I3, 毛利率, 上期值, #DIV/0!], [I3, 毛利率, 环比增长率, #DIV/0!], "
                + "[I1, 收入, 本期值, 50.00], [I1, 收入, 上期值, #DIV/0!], [I1, 收入, 环比增长率, #DIV/0!], "
                + "[I2, 成本, 本期值, 40.00], [I2, 成本, 上期值, #DIV/0!], [I2, 成本, 环比增长率, #DIV/0!]]",
                view.getShownRows().toString());
    }

    @Test
    void previousPeriodNeedsAChosenPeriod() {
        Host host = host();
        ReportView view = margin(host, ",1,");

        // Asking for the previous period with no period chosen throws from refresh instead of
        // writing a tip.
        KDBizException error = assertThrows(KDBizException.class, view::refresh);

        assertEquals("计算上期值需要在维度设置中为维度“期间”选择期间。", error.getMessage());
    }

    @Test
    void matchingValueOfAnIndexWithoutAnOrgDimensionSaysItIsNotSupported() {
        Host host = host();
        // Model 33 has only dimension 11, and index 106 is built on it.
        host.load(JSON.parseObject("{\"pa_analysismodel\": [{\"id\": 33, \"number\": \"M3\", \"name\": \"无组织模型\", \"tablenumber\": \"FAFM_SALES\", "
                + "\"dimension_entry\": [{\"dimension\": 11, \"necessity_dim\": \"1\"}], \"measure_entry\": [{\"measure\": 21}]}], "
                + "\"pa_fasindex\": [{\"id\": 106, \"number\": \"I6\", \"name\": \"无组织指标\", \"category\": \"1\", \"analysismodel\": 33, \"measure\": 21}]}"));
        ReportView view = (ReportView) host.open("pa_fasindex_testcalculate");
        view.getModel().setValue("fasindex", 106L);
        view.getModel().setValue("comparetype", "A", 0);

        // With no org dimension on the model, the click for compare type "A" gives a tip and opens
        // no list.
        view.click("valuetext", 0);

        assertTrue(host.output().contains("pa_fasindex_testcalculate: tip: 暂无支持该类型维度的匹配变量。"));
    }

    @Test
    void qingViewGroupsTheIndexByTheOpenDimensions() {
        Host host = host();
        ReportView view = margin(host, ",0,");
        view.getModel().setValue("valueids", "1", 0);

        view.invokeOperation("baritemapqing");

        // The qing row lists period, org, a date and the value 40.00, and the output is shown if
        // it is missing.
        assertTrue(host.output().contains("pa_fasindex_qing: qing row [2024年2期, 总部, 2024-02-10, 40.00]"), String.join("\n", host.output()));
    }
}
