/*
 * Drives the process-view report page. afterCreateNewData copies the analysis and model names from
 * the show parameters into the page cache. verifyQuery turns the analysis model and detail id
 * parameters into the query filter, and processRowData prepares rows for display. The listener
 * added in registerListener sends a click on a row's report_operation cell to one of three
 * drill-down forms, chosen by the row's datastatus. The static openF7 overloads open the
 * pa_reviewsource report in a new main tab, using the same custom parameter keys this class reads.
 */
package kd.macc.faf.datareview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.macc.faf.FAFDataAdjustFormPlugin;

import org.jetbrains.annotations.NotNull;

public class ProcessViewReportFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    public ProcessViewReportFormPlugin() {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //获取报表分享参数
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // Both names are required parameters here. The page cache keeps them for hyperLinkClick,
        // which reads them back under the same keys.
        String sysName = fsp.getCustomParam("report_analysis").toString();
        String analysismodelName = fsp.getCustomParam("report_analysis_model").toString();
        this.getView().getPageCache().put("report_analysis", sysName);
        this.getView().getPageCache().put("report_analysis_model", analysismodelName);
        this.getView().refresh();
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        IReportView view = this.getView();
        //获取报表分享参数
        FormShowParameter fsp = view.getFormShowParameter();
        //分析模型
        Long analysisModelId = (Long) fsp.getCustomParam("analysis_model");
        // A missing model stops the query with a tip. The parameter must hold a Long because it is
        // cast, not parsed.
        if (analysisModelId == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择分析模型。", "ProcessViewReportFormPlugin_0", "macc-faf-formplugin"));
            return false;
        }
        //明细数据id
        long dataDetailId = Long.parseLong(fsp.getCustomParam("id").toString());
        // An id of 0 is rejected, while the id parameter itself may be any value whose text parses
        // as a long.
        if (dataDetailId == 0L) {
            view.showTipNotification(ResManager.loadKDString("缺少明细数据ID。", "ProcessViewReportFormPlugin_1", "macc-faf-formplugin"));
            return false;
        }
        Boolean shownumber = (Boolean) fsp.getCustomParam("shownumber");

        List<QFilter> filterList = new ArrayList<>(2);
        filterList.add(new QFilter("analysis_model", QCP.equals, analysisModelId));
        filterList.add(new QFilter("id", QCP.equals, dataDetailId));
        FilterInfo filterInfo = new FilterInfo();
        // shownumber travels as a filter item rather than a QFilter, and it is null when the
        // parameter is not set.
        filterInfo.addFilterItem("shownumber", shownumber);
        filterInfo.setQFilters(filterList);
        queryParam.setFilter(filterInfo);

        return true;
    }

    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        // 元数据状态: 3->调整, -3->调整
        Set<String> adSet = new HashSet<>(Arrays.asList("3", "-3"));
        String datastatus = rowData.getString("datastatus"), collectstatus = rowData.getString("collectstatus");

        // Only the report_operation cell of rows with collectstatus 1 reacts, and these are the
        // rows that processRowData gave link text.
        if ("report_operation".equals(fieldName) && "1".equals(collectstatus)) {

            //获取报表分享API参数
            IReportView view = this.getView();
            FormShowParameter fsp = view.getFormShowParameter();
            Long analysisModelId = (Long) fsp.getCustomParam("analysis_model");
            Long id = rowData.getLong("id");
            Long detailId = Long.parseLong(fsp.getCustomParam("id").toString());

            //获取参数，是否需要色彩
            Boolean isNeedColor = (Boolean) fsp.getCustomParam("isNeedColor");
            Boolean shownumber = (Boolean) fsp.getCustomParam("shownumber");
            // The names come from the page cache filled in afterCreateNewData, not from the
            // clicked row.
            String report_analysis = view.getPageCache().get("report_analysis");
            String report_analysis_model = view.getPageCache().get("report_analysis_model");
            //判断穿透
            if ("".equals(rowData.getString("datastatus"))) {//穿透源数据界面
                ProcessDetailReportFormPlugin.openF7(this, analysisModelId, id, detailId, report_analysis, report_analysis_model, isNeedColor, shownumber);
            } else if (adSet.contains(datastatus)) {
                //穿透到调整明细数据
                FAFDataAdjustFormPlugin.openF7(this, analysisModelId, id);
            } else {//穿透到过程分析明细
                openF7(this, analysisModelId, id, report_analysis, report_analysis_model, isNeedColor, shownumber);
            }
        }
    }

    /**
     * 重写数据处理，添加汇总按钮
     *
     * @param gridPK     ReportQueryParam的HashKey值
     * @param rowData    查询数据
     * @param queryParam 过滤类
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String sysName = fsp.getCustomParam("report_analysis").toString();
        String analysismodelName = fsp.getCustomParam("report_analysis_model").toString();

        long dataDetailId = Long.parseLong(fsp.getCustomParam("id").toString());
        //获取参数，是否需要色彩
        Boolean isNeedColor = (Boolean) fsp.getCustomParam("isNeedColor");

        rowData.forEach(p -> {
            // Color 1 marks the row whose id equals the detail id this report was opened for, but
            // only when isNeedColor is true.
            if (isNeedColor && p.getLong("id") == dataDetailId) {
                p.set("color", "1");
            }
            //只有当collectstatus字段为1才能查看
            if ("1".equals(p.getString("collectstatus"))) {
                p.set("report_analysis", sysName);
                p.set("report_analysis_model", analysismodelName);
                // Status 0 is blanked so that hyperLinkClick, which tests for an empty datastatus,
                // drills these rows to source data.
                if ("0".equals(p.getString("datastatus"))) {
                    p.set("datastatus", "");
                }
                // Rows with any other collectstatus keep report_operation empty and so have no
                // link text.
                p.set("report_operation", new LocaleString(ResManager.loadKDString("查看", "ProcessViewReportFormPlugin_2", "macc-faf-formplugin")).toString());
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener on the reportlistap control, hyperLinkClick is never called.
        ReportList reportList = this.getView().getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    /**
     * A convenience overload that always turns row coloring on.
     */
    public static void openF7(AbstractFormPlugin abstractFormPlugin, @NotNull Long analysisModelId, @NotNull Long detailId, String analysisName, String analysisModelName, Boolean needNumber) {
        openF7(abstractFormPlugin, analysisModelId, detailId, analysisName, analysisModelName, true, needNumber);
    }

    // 穿透过程分析明细数据
    public static void openF7(AbstractFormPlugin abstractFormPlugin, @NotNull Long analysisModelId, @NotNull Long detailId, String analysisName, String analysisModelName, Boolean isNeedColor, Boolean shownumber) {
        ReportShowParameter formShowParameter = new ReportShowParameter();
        // id is the value verifyQuery filters on and processRowData compares with row ids to
        // choose the colored row. The other keys match the ones hyperLinkClick and
        // afterCreateNewData read.
        formShowParameter.getCustomParams().put("id", detailId);
        // 分析模型
        formShowParameter.getCustomParams().put("analysis_model", analysisModelId);
        formShowParameter.setFormId("pa_reviewsource");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //设置色彩
        formShowParameter.getCustomParams().put("isNeedColor", isNeedColor);
        //设置是否显示编码
        formShowParameter.getCustomParams().put("shownumber", shownumber);

        formShowParameter.getCustomParams().put("report_analysis", analysisName);
        formShowParameter.getCustomParams().put("report_analysis_model", analysisModelName);

        abstractFormPlugin.getView().showForm(formShowParameter);
    }


}
