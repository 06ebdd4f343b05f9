/*
 * Tests the detail report opened from a data-check report entry. The report queries the model rows
 * matching the entry's condition and updates the entry's checkresult and the tips. It acts on
 * selected rows through markpass, dataadjust and qinganalysis. detail(host) sets up that state: it
 * stores report 801 with entry 811 and binds it. It then opens faf_datadetail over it with system,
 * model, organisation, period and the entry as custom parameters.
 */
package kd.macc.faf.bservice.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.macc.faf.HostData;

class DataDetailFormPluginTest {

    /** The detail of a check report's condition "amount = 1500", opened from the report. */
    private static ReportView detail(Host host) {
        JSONObject rule = new JSONObject();
        // The condition is a filterRow list on amount with value 1500. It is stored as JSON text
        // inside the rule JSON, which is in turn stored as JSON text inside the report entry.
        rule.put("checkcondition_tag", "{\"filterRow\": [{\"fieldName\": \"amount\", \"compareType\": \"67\", \"value\": [{\"value\": \"1500\"}]}]}");
        rule.put("promptmode", "3");
        rule.put("tipstext", "金额异常");
        JSONObject reportEntry = new JSONObject();
        reportEntry.put("id", 811L);
        reportEntry.put("checkconditionid", 901L);
        reportEntry.put("checkcondition_tag", rule.toJSONString());
        host.load(JSON.parseObject("{\"faf_datacheckreport\": [{\"id\": 801, \"billno\": \"R_1_202\", \"model\": 31, "
                + "\"entryentity\": [{\"id\": 811, \"checkconditionid\": 901, \"checkresult\": \"1\"}]}]}"));
        BillShowParameter reportParameter = new BillShowParameter();
        reportParameter.setFormId("faf_datacheckreport");
        reportParameter.setPkId(801L);
        FormView report = host.bind(reportParameter);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("faf_datadetail");
        parameter.setCustomParam("systemId", 1L);
        parameter.setCustomParam("modelId", 31L);
        parameter.setCustomParam("checkorg", 1L);
        parameter.setCustomParam("checkperiod", 202L);
        parameter.setCustomParam("reportEntry", reportEntry);
        // The bound report view is passed to showForm with the detail parameters. refresh is
        // called so that the query has run before any assertion.
        host.showForm(parameter, report);
        ReportView detail = (ReportView) host.current();
        detail.refresh();
        return detail;
    }

    @Test
    void queryShowsTheRowsFailingTheConditionAndUpdatesTheReport() {
        Host host = HostData.host("/model-data.json");
        detail(host);

        // One row matches: 1500.00, O1, 202, 1.00. The tips read 错误, and entry 811's checkresult
        // changes from "1" to "3".
        assertTrue(host.output().contains("faf_datadetail: report rows [[1500.00, O1, 202, 1.00]]"));
        assertTrue(host.output().contains("faf_datadetail: tips = 错误"));
        assertEquals("3", Store.load("faf_datacheckreport", 801L).getDynamicObjectCollection("entryentity").get(0).getString("checkresult"));
    }

    @Test
    void markPassNeedsRowsConfirmsAndThenPassesThem() {
        Host host = HostData.host("/model-data.json");
        ReportView detail = detail(host);
        // Without a selection, markpass only shows a tip. With row 1 selected it asks for
        // confirmation, and answering Yes writes condition id 901 into record 501's _markpass_tag.
        detail.invokeOperation("markpass");
        assertTrue(host.output().contains("faf_datadetail: tip: 请选择要执行的数据。"));

        ((ReportList) detail.getControl("reportlistap")).selectRows(new int[]{1});
        detail.invokeOperation("markpass");
        detail.answer(MessageBoxResult.Yes);

        assertTrue(host.output().contains("faf_datadetail: success: 标记成功。"));
        assertEquals("901", Store.load("fafm_sales", 501L).getString("_markpass_tag"));
        assertTrue(host.output().contains("faf_datadetail: tips = 通过"));
    }

    @Test
    void markPassAfterASortPassesTheSelectedRowAsNowShown() {
        Host host = HostData.host("/model-data.json");
        host.load(JSON.parseObject("{\"fafm_sales\": [{\"id\": 502, \"org\": 1, \"period\": 202, \"amount\": 1500, \"rate\": 0.5}]}"));
        ReportView detail = detail(host);
        // Record 502 also has amount 1500, so two rows match. After sorting by rate, row 1 is
        // record 502: the mark follows the order as shown, and record 501 keeps an empty tag.
        detail.sort("rate", true);
        ((ReportList) detail.getControl("reportlistap")).selectRows(new int[]{1});
        detail.invokeOperation("markpass");
        detail.answer(MessageBoxResult.Yes);

        assertEquals("901", Store.load("fafm_sales", 502L).getString("_markpass_tag"));
        assertEquals("", Store.load("fafm_sales", 501L).getString("_markpass_tag"));
    }

    @Test
    void dataAdjustAndQingAnalysisOpenTheirFormsWithTheRows() {
        Host host = HostData.host("/model-data.json");
        ReportView detail = detail(host);
        ((ReportList) detail.getControl("reportlistap")).selectRows(new int[]{1});
        // The adjustment form receives an entry_data row built from the selected row, ending with
        // its id 501.
        detail.invokeOperation("dataadjust");
        assertTrue(host.output().stream().anyMatch(line -> line.startsWith("faf_datadetail: shows pa_dataadjust")
                && line.contains("\"entry_data\":[[\"1\",\"调整前\",1,202,1500,\"\",501]]")));

        detail.invokeOperation("qinganalysis");
        // The Qing output for record 501 lists its id, org, period, amount, 1 and a timestamp.
        assertTrue(host.output().contains("faf_datadetail_qing: qing row [501, O1, 202, 1500, 1, 2024-03-01 10:00:00]"));
    }
}
