/*
 * A variant of the process-view report that selects rows by execution log and rule execution log
 * instead of by analysis model and detail id. verifyQuery passes the two ids as the first and
 * second QFilter, which ProcessViewListPlugin2.query reads by position. hyperLinkClick builds a
 * ProcessDataReviewDTO for the source-data drill-down, and the rest of the behavior is inherited
 * from ProcessViewReportFormPlugin.
 */
package kd.macc.faf.datareview;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.macc.faf.dto.ProcessDataReviewDTO;

public class ProcessViewReportFormPlugin2 extends ProcessViewReportFormPlugin {


    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        IReportView view = this.getView();
        //获取报表分享参数
        FormShowParameter fsp = view.getFormShowParameter();

        // Both ids are parsed from their text, so numeric parameters of any boxed type are
        // accepted.
        Long execLogId = Long.parseLong(fsp.getCustomParam("execlogid").toString());
        Long execRuleLogId = Long.parseLong(fsp.getCustomParam("subexeclogid").toString());

        List<QFilter> filterList = new ArrayList<>(2);
        // param1 and param2 only carry the values. The list plugin reads each value by index, so
        // the order of these two adds matters.
        filterList.add(new QFilter("param1", QCP.equals, execLogId));
        filterList.add(new QFilter("param2", QCP.equals, execRuleLogId));
        FilterInfo filterInfo = new FilterInfo();

        Object shownumberValue = this.getView().getFormShowParameter().getCustomParams().get("shownumber");
        filterInfo.addFilterItem("shownumber", shownumberValue);

        filterInfo.setQFilters(filterList);
        queryParam.setFilter(filterInfo);

        return true;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        String collectstatus = rowData.getString("collectstatus");
        // The trigger is the same as in the parent, but there is no adjustment branch, so
        // datastatus 3 and -3 rows go to the process report like any other non-empty status.
        if ("report_operation".equals(fieldName) && "1".equals(collectstatus)) {

            //获取报表分享API参数
            IReportView view = this.getView();
            FormShowParameter fsp = view.getFormShowParameter();

            Long id = rowData.getLong("id");
            Long timestamp = Long.parseLong(fsp.getCustomParam("timestamp").toString());
            // The model id comes from report_analysis_model_id here, not from analysis_model as in
            // the parent, and must hold a Long.
            Long analysisModelId = (Long) fsp.getCustomParam("report_analysis_model_id");
            //获取参数，是否需要色彩
            Boolean isNeedColor = (Boolean) fsp.getCustomParam("isNeedColor");
            String report_analysis = view.getPageCache().get("report_analysis");
            String report_analysis_model = view.getPageCache().get("report_analysis_model");
            Boolean shownumber = (Boolean) fsp.getCustomParam("shownumber");
            //判断穿透
            if ("".equals(rowData.getString("datastatus"))) {
                //穿透源数据界面
                ProcessDataReviewDTO processDataReviewDTO = new ProcessDataReviewDTO("timestamp");
                // The clicked row's id is handed over as the summary id. subexeclogid is cast
                // directly here, so that parameter must hold a Long, even though verifyQuery
                // accepts any numeric text.
                processDataReviewDTO.setSummaryId(id);
                processDataReviewDTO.setTimeStamp(timestamp);
                processDataReviewDTO.setSubExecLogId((Long) fsp.getCustomParam("subexeclogid"));
                //分析模型使用ID来区分
                processDataReviewDTO.setAnalysisModelId(analysisModelId);
                processDataReviewDTO.setAnalysisName(report_analysis);
                processDataReviewDTO.setAnalysisModelName(report_analysis_model);
                processDataReviewDTO.setNeedColor(isNeedColor);
                processDataReviewDTO.setShowNumber(shownumber);
                ProcessDetailReportFormPlugin.openF7(this, processDataReviewDTO);

            } else {
                //穿透到过程分析明细
                openF7(this, analysisModelId, id, report_analysis, report_analysis_model, isNeedColor,shownumber);
            }
        }
    }
}
