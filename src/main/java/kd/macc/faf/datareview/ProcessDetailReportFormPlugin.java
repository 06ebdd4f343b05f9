/*
 * Drives a detail review report for one summary record of an analysis model. The static openF7
 * overloads pack the model id, summary id, detail id or timestamp, names and display flags into
 * the custom parameters of a report opened in a new tab, and the instance hooks read those same
 * keys back. verifyQuery turns them into the query filter, and processRowData fills or clears
 * columns of each fetched row by its collect and data status. hyperLinkClick opens a source bill,
 * an adjustment view or a nested trace report for a clicked data status cell.
 */
package kd.macc.faf.datareview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.FAFDataAdjustFormPlugin;
import kd.macc.faf.dto.ProcessDataReviewDTO;
import kd.macc.faf.dto.SourceToModelTableMappingDTO;
import kd.macc.faf.helper.FAFTableDataHelper;

import org.jetbrains.annotations.NotNull;

public class ProcessDetailReportFormPlugin extends ProcessViewReportFormPlugin {

    /**
     * Refuses the query with a tip when the model or summary id is missing, otherwise builds the
     * filter and returns true. The summaryid parameter is parsed from its text form, so a Long 0
     * becomes 0 and is rejected as missing.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        IReportView view = this.getView();
        FormShowParameter fsp = view.getFormShowParameter();

        Long analysisModelId = (Long) fsp.getCustomParam("analysis_model");

        if (analysisModelId == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择分析模型。",
                    "ProcessDetailReportFormPlugin_0",
                    "macc-faf-formplugin"));
            return false;
        }

        long summaryId = Long.parseLong(fsp.getCustomParam("summaryid").toString());
        if (summaryId == 0) {
            view.showTipNotification(ResManager.loadKDString("缺少汇总数据ID。",
                    "ProcessDetailReportFormPlugin_1",
                    "macc-faf-formplugin"));
            return false;
        }

        // The model and summary filters are always added first, so they sit at positions 0 and 1
        // whichever key follows them.
        List<QFilter> filterList = new ArrayList<>(3);
        filterList.add(new QFilter("analysis_model", "=", analysisModelId));
        filterList.add(new QFilter("summaryId", "=", summaryId));
        Object detailid = fsp.getCustomParam("detailid");
        Object timestamp = fsp.getCustomParam("timestamp");
        // A timestamp takes precedence: when both are present the detail id is ignored, and the
        // filter narrows by timestamp plus sub execution log id instead.
        if (timestamp != null) {
            timestamp = Long.parseLong(timestamp.toString());
            filterList.add(new QFilter("timestamp", "=", timestamp));
            filterList.add(new QFilter("subexeclogid", "=", fsp.getCustomParam("subexeclogid")));
        } else if (detailid != null) {
            detailid = Long.parseLong(detailid.toString());
            filterList.add(new QFilter("detailid", "=", detailid));
        }

        FilterInfo filterInfo = new FilterInfo();
        //增加是否展示编码参数
        Object shownumberValue = getView().getFormShowParameter().getCustomParams().get("shownumber");
        filterInfo.addFilterItem("shownumber", shownumberValue);
        filterInfo.setQFilters(filterList);
        queryParam.setFilter(filterInfo);
        return true;
    }

    /**
     * Acts only on clicks in the data status column of rows whose collect status is 0. Data status
     * picks the target: 0 opens the mapped source bill read-only, 3 or -3 opens the adjustment
     * view, and any other value, blank included, opens a nested trace report using names from the
     * page cache.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        String collectstatus = rowData.getString("collectstatus");
        // 采集状态
        if ("datastatus".equals(fieldName) && "0".equals(collectstatus)) {
            IReportView view = this.getView();
            FormShowParameter fsp = view.getFormShowParameter();

            Long analysisModelId = (Long) fsp.getCustomParam("analysis_model");
            Long id = rowData.getLong("id");
            String datastatus = rowData.getString("datastatus");
            // 展示编码
            Boolean shownumber = (Boolean) fsp.getCustomParam("shownumber");
            Set<String> adSet = new HashSet<>(Arrays.asList("3", "-3"));
            if ("0".equals(datastatus)) {
                SourceToModelTableMappingDTO sourceToModelTableMappingDTO = FAFTableDataHelper
                        .queryOneSourceToModelTableMapping(analysisModelId, id);
                // A missing mapping raises a business error, while a mapping with an empty source
                // number simply opens nothing.
                if (sourceToModelTableMappingDTO == null) {
                    throw new KDBizException(ResManager.loadKDString("数据来源映射表找不到相关数据",
                            "ProcessDetailReportFormPlugin_2",
                            "macc-faf-formplugin"));
                }

                String sourceNumber = sourceToModelTableMappingDTO.getSourceNumber();
                if (StringUtils.isNotEmpty(sourceNumber)) {
                    BillShowParameter formShowParameter = new BillShowParameter();
                    formShowParameter.setPkId(sourceToModelTableMappingDTO.getEntityPrimaryKey());
                    formShowParameter.setFormId(sourceToModelTableMappingDTO.getSourceNumber());
                    formShowParameter.setStatus(OperationStatus.VIEW);
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(formShowParameter);
                }
            } else if (adSet.contains(datastatus)) {
                FAFDataAdjustFormPlugin.openF7(this, analysisModelId, id);
            } else {
                Boolean isNeedColor = (Boolean) fsp.getCustomParam("isNeedColor");
                ProcessViewReportFormPlugin.openF7(this, analysisModelId, id, view.getPageCache().get("report_analysis"),
                        view.getPageCache().get("report_analysis_model"), isNeedColor, shownumber);
            }
        }
    }

    /**
     * Only rows with collect status 0 and data status 0 are looked up, in one batch call, to map
     * each model table id to its source number; with no such rows no lookup is made and the map
     * stays empty.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String sysName = fsp.getCustomParam("report_analysis").toString();
        String analysismodelName = fsp.getCustomParam("report_analysis_model").toString();
        long summaryId = Long.parseLong(fsp.getCustomParam("summaryid").toString());
        Boolean isNeedColor = (Boolean) fsp.getCustomParam("isNeedColor");
        List<Long> ids = rowData.stream()
                .filter(p -> "0".equals(p.getString("collectstatus")) && "0".equals(p.getString("datastatus")))
                .map(p -> p.getLong("id")).collect(Collectors.toList());
        Map<Long, String> idMapSourceNumber = Collections.emptyMap();
        if (!ids.isEmpty()) {
            Long analysisModelId = (Long) fsp.getCustomParam("analysis_model");
            List<SourceToModelTableMappingDTO> sourceToModelTableMappingDTOS = FAFTableDataHelper.transformQuerySourceModelTable(
                    analysisModelId, false, ids.toArray(new Long[0]));
            // Collectors.toMap throws if two mappings share a model table id or a source number is
            // null, so the lookup must return at most one mapping per id, each with a number.
            idMapSourceNumber = sourceToModelTableMappingDTOS.stream().collect(Collectors.toMap(SourceToModelTableMappingDTO::getModelTableId, SourceToModelTableMappingDTO::getSourceNumber));
        }

        Map<Long, String> finalIdMapSourceNumber = idMapSourceNumber;
        rowData.forEach(p -> {
            // isNeedColor is unboxed here, so the opener must supply it; the row whose id equals
            // the summary id gets color 1.
            if (isNeedColor && p.getLong("id") == summaryId) {
                p.set("color", "1");
            }
            // Collected rows take the system and model names from the parameters and lose their
            // data status; all others have their period, org and account names and numbers
            // cleared.
            if ("1".equals(p.getString("collectstatus"))) {
                p.set("report_analysis", sysName);
                p.set("report_analysis_model", analysismodelName);
                p.set("datastatus", "");
            } else {
                p.set("report_period_name", null);
                p.set("report_org_name", null);
                p.set("report_account_name", null);
                p.set("report_period_number", null);
                p.set("report_org_number", null);
                p.set("report_account_number", null);

                // Status is blanked for rows mapped to gl_balance and for status-0 rows absent
                // from the lookup result; a blank status no longer reaches the source-bill branch
                // of hyperLinkClick.
                if ("gl_balance".equals(finalIdMapSourceNumber.get(p.getLong("id"))) ||
                        (finalIdMapSourceNumber.get(p.getLong("id")) == null && "0".equals(p.get("datastatus")))) {
                    p.set("datastatus", "");
                }
            }

        });
    }

    /**
     * Reads the model name and its analysis system name from the cached model record, failing on
     * an unknown id, and opens the report for the whole summary with no detail id.
     */
    public static void openF7(AbstractFormPlugin abstractFormPlugin, @NotNull Long analysisModelId,
                              @NotNull Long summaryId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId,
                "pa_analysismodel");
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("模型表中找不到该记录",
                    "ProcessDetailReportFormPlugin_3",
                    "macc-faf-formplugin"));
        }
        String name = dynamicObject.getString("name");
        String sysName = dynamicObject.getString("analysis_system.name");
        // The system name goes in as analysisName and the model name as analysisModelName.
        ProcessDetailReportFormPlugin.openF7(abstractFormPlugin, analysisModelId, summaryId, null, sysName, name);
    }

    /**
     * Defaults the flags to colouring on and codes hidden.
     */
    public static void openF7(AbstractFormPlugin abstractFormPlugin, @NotNull Long analysisModelId,
                              @NotNull Long summaryId, Long detailId, String analysisName, String analysisModelName) {
        ProcessDetailReportFormPlugin.openF7(abstractFormPlugin, analysisModelId, summaryId, detailId, analysisName, analysisModelName, true, false);
    }

    //isNeedColor：点超链接打开审核F7需要使用ProcessDataReviewDTO类对分组 所需要的参数进行封装
    public static void openF7(AbstractFormPlugin abstractFormPlugin, @NotNull Long analysisModelId,
                              @NotNull Long summaryId, Long detailId, String analysisName, String analysisModelName,
                              Boolean isNeedColor, Boolean shownumber) {
        // The detailid type makes the final overload write detailid, so verifyQuery filters by
        // detail id, or by summary alone when detailId is null.
        ProcessDataReviewDTO processDataReviewDTO = new ProcessDataReviewDTO("detailid");
        processDataReviewDTO.setDetailId(detailId);
        processDataReviewDTO.setSummaryId(summaryId);
        processDataReviewDTO.setAnalysisModelId(analysisModelId);
        processDataReviewDTO.setAnalysisName(analysisName);
        processDataReviewDTO.setAnalysisModelName(analysisModelName);
        processDataReviewDTO.setNeedColor(isNeedColor);
        processDataReviewDTO.setShowNumber(shownumber);
        openF7(abstractFormPlugin, processDataReviewDTO);
    }

    //根据ProcessDataReviewDTO类判断是否需要参数
    public static void openF7(AbstractFormPlugin abstractFormPlugin, ProcessDataReviewDTO processDataReviewDTO) {
        // Only the detailid and timestamp types are accepted; anything else, null included, fails
        // before any form opens.
        String type = processDataReviewDTO.getType();
        if (!"detailid".equals(type) && !"timestamp".equals(type)) {
            throw new KDBizException(ResManager.loadKDString("参数不合法",
                    "ProcessDetailReportFormPlugin_4",
                    "macc-faf-formplugin"));
        }

        ReportShowParameter formShowParameter = new ReportShowParameter();
        formShowParameter.getCustomParams().put("analysis_model", processDataReviewDTO.getAnalysisModelId());
        formShowParameter.getCustomParams().put("summaryid", processDataReviewDTO.getSummaryId());
        // Exactly one key set is written, detailid or timestamp plus subexeclogid, matching the
        // branches in verifyQuery.
        if ("detailid".equals(type)) {
            formShowParameter.getCustomParams().put("detailid", processDataReviewDTO.getDetailId());
        } else {
            formShowParameter.getCustomParams().put("timestamp", processDataReviewDTO.getTimeStamp());
            formShowParameter.getCustomParams().put("subexeclogid", processDataReviewDTO.getSubExecLogId());
        }
        formShowParameter.getCustomParams().put("report_analysis", processDataReviewDTO.getAnalysisName());
        formShowParameter.getCustomParams().put("report_analysis_model", processDataReviewDTO.getAnalysisModelName());
        formShowParameter.getCustomParams().put("isNeedColor", processDataReviewDTO.getNeedColor());
        formShowParameter.getCustomParams().put("shownumber", processDataReviewDTO.getShowNumber());
        formShowParameter.setFormId("pa_reviewsource2");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        abstractFormPlugin.getView().showForm(formShowParameter);
    }
}
