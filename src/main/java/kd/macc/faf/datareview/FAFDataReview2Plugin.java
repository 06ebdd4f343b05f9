/*
 * Turns the data review report into a tree report that fills display columns on each row and opens
 * follow-up forms from the data status column. The static openF7 and openF7FromHyperlink methods
 * open this report form with custom parameters. On the opened form, init copies those parameters
 * into the filter model, and buildCommonFilter rebuilds the filter grid from the passed filter
 * JSON and dimension members. After a successful verifyQuery, the chosen analysis system and model
 * ids and names are stored in the page cache. processRowData and hyperLinkClick read them back
 * from there, so both depend on a query having passed first.
 */
package kd.macc.faf.datareview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.util.Tuple2;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.macc.faf.FAFDataAdjustFormPlugin;
import kd.macc.faf.FAFReportDynFieldClass;
import kd.macc.faf.dto.SourceToModelTableMappingDTO;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.helper.FAFTableDataHelper;
import kd.macc.faf.helper.OrgHelper;
import kd.macc.faf.util.LicenseUtil;

/**
 * Listens for hyperlink clicks on its own report list, so hyperLinkClick is driven by the grid
 * this plugin also post-processes in processRowData.
 */
public class FAFDataReview2Plugin extends FAFDataReviewPlugin implements HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(FAFDataReview2Plugin.class);

    /**
     * The period field is built for the PERIOD dimension before init runs, and init may build it
     * again for the cached dimension type. Business exceptions become a visible notification; any
     * other exception is only logged, so the form still opens.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            buildPeriod(DimensionTypeEnum.PERIOD);
            init();
            super.afterCreateNewData(e);
        } catch (Exception ex) {
            if (ex instanceof KDBizException) {
                this.getView().showErrorNotification(ex.getMessage());
            } else {
                logger.error("FAFDataReview2Plugin afterCreateNewData error", ex);
            }
        }
    }

    /**
     * Without this registration hyperLinkClick is never called, because the inherited listeners do
     * not include this plugin on the "reportlistap" list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IReportView view = this.getView();
        ReportList reportList = view.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    /**
     * buildCommonFilter runs after the inherited binding so its filter rows are not overwritten.
     * The explicit search applies only to forms opened by openF7FromHyperlink, where init turned
     * auto search off; the query therefore runs only once the filter grid holds the passed rows.
     */
    @Override
    public void afterBindData(EventObject e) {
        try {
            super.afterBindData(e);
            buildCommonFilter();

            if (this.getView().getFormShowParameter().getCustomParams().containsKey("FROM_HyperLink")) {
                ReportFilter reportFilter = this.getView().getControl(REPORT_FILTER_TAG);
                reportFilter.search(); // 加载过滤条件自动查询
            }
        } catch (Exception ex) {
            if (ex instanceof KDBizException) {
                this.getView().showErrorNotification(ex.getMessage());
            } else {
                logger.error("FAFDataReview2Plugin afterBindData error", ex);
            }
        }
    }

    /**
     * Excel export is cancelled whenever the inherited checkModelTable check returns false; other
     * operations pass through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        if ("exportexcel".equals(keyName)) {
            if(!checkModelTable()){
                args.setCancel(true);
            }
        }
    }

    /**
     * 重写报表核心方法，本功能作用为覆盖报表列值
     *
     * @param gridPK    报表数据ID
     * @param rowData   报表行数据
     * @param queryParam 报表查询参数
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // Both values come from the page cache written in verifyQuery; getModelPkValue throws a
        // KDBizException if no model id was cached yet.
        Tuple2<String, String> sysNameAndModelName = getSysNameAndModelName();
        Long analysisModelId = getModelPkValue();

        // Only rows with collectstatus "0" and datastatus "0" need their source number, so only
        // their ids are sent to the mapping lookup.
        List<Long> ids = rowData.stream().filter(p -> "0".equals(p.getString("collectstatus")) && "0".equals(p.getString("datastatus"))).map(p -> p.getLong("id")).collect(Collectors.toList());
        // An empty list skips the lookup entirely, leaving every row without a source number.
        Map<Long,String> idMapSourceNumber = Collections.emptyMap();
        if(!ids.isEmpty()) {
            List<SourceToModelTableMappingDTO> sourceToModelTableMappingDTOS = FAFTableDataHelper.transformQuerySourceModelTable(analysisModelId, false, ids.toArray(new Long[0]));
            // Collectors.toMap throws IllegalStateException if two mappings share a model table
            // id, and NullPointerException if a mapping has a null source number.
            idMapSourceNumber = sourceToModelTableMappingDTOS.stream().collect(Collectors.toMap(SourceToModelTableMappingDTO::getModelTableId, SourceToModelTableMappingDTO::getSourceNumber));
        }

        // Copied into an effectively final variable so the lambda below can capture it.
        Map<Long,String> finalIdMapSourceNumber = idMapSourceNumber;
        rowData.forEach(p -> {
            // Collected rows show the cached analysis system and model names and never show a data
            // status.
            if ("1".equals(p.getString("collectstatus"))) {
                p.set("report_analysis", sysNameAndModelName.t1);
                p.set("report_analysis_model", sysNameAndModelName.t2);
                p.set("datastatus", ""); // 不显示
            } else {
                // 重置在上面采集状态下设置的字段值
                p.set("report_period_name", null);
                p.set("report_org_name", null);
                p.set("report_account_name", null);
                p.set("report_period_number", null);
                p.set("report_org_number", null);
                p.set("report_account_number", null);

                // Rows that were not in the lookup, for example those with datastatus "3", get
                // null here.
                String sourceDataNumber = finalIdMapSourceNumber.get(p.getLong("id"));
                // Because && binds tighter than ||, the status is blanked when the source number
                // is in hideSet whatever the status, or when it is empty or "0" and datastatus is
                // "0". A row with source "bcm" is blanked. A row with no source and datastatus "3"
                // keeps "3".
                if (hideSet.contains(sourceDataNumber) || (StringUtils.isEmpty(sourceDataNumber) || "0".equals(sourceDataNumber)) && "0".equals(p.get("datastatus"))) {
                    p.set("datastatus", "");
                }
            }
        });
    }

    /**
     * Source numbers whose rows never show a data status in processRowData, so those cells offer
     * no link target.
     */
    private static final Set<String> hideSet = new HashSet<>();

    static {
        hideSet.add("gl_balance");
        hideSet.add("bcm");
        hideSet.add("epm");
    }

    /**
     * Acts only on the datastatus column of rows with collectstatus "0"; clicks on any other cell
     * are ignored. The status then picks the target. "0" opens the source bill, "3" or "-3" opens
     * the adjustment form, and any other value opens the process view.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        String collectStatus = rowData.getString("collectstatus");

        if ("datastatus".equals(fieldName) && "0".equals(collectStatus)) {
            IDataModel model = this.getModel();
            Tuple2<String, String> sysNameAndModelName = getSysNameAndModelName();
            Long id = rowData.getLong("id");
            Long analysisModelId = getModelPkValue();

            String dataStatus = rowData.getString("datastatus");
            Set<String> adSet = new HashSet<String>(Arrays.asList("3", "-3"));
            if ("0".equals(dataStatus)) { // 采集到指标&调整状态为无调整时显示数据采集单
                // The mapping gives the source form number and the record key for this model row.
                SourceToModelTableMappingDTO sourceToModelTableMappingDTO = FAFTableDataHelper.queryOneSourceToModelTableMapping(analysisModelId, id);
                Long entityPrimaryKey = sourceToModelTableMappingDTO.getEntityPrimaryKey();

                // The source bill opens only when both a form number and a non-zero primary key
                // exist; otherwise a tip reports that the source data does not exist.
                if(StringUtils.isNotEmpty(sourceToModelTableMappingDTO.getSourceNumber()) && entityPrimaryKey != null && entityPrimaryKey != 0L) {
                    BillShowParameter formShowParameter = new BillShowParameter();
                    formShowParameter.setPkId(sourceToModelTableMappingDTO.getEntityPrimaryKey());
                    formShowParameter.setFormId(sourceToModelTableMappingDTO.getSourceNumber());
                    formShowParameter.setStatus(OperationStatus.VIEW);
                    // The source bill opens read-only in a new main tab, so the report stays open
                    // behind it.
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    getView().showForm(formShowParameter);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("源数据不存在。", "FAFDataReview2Plugin_1", "macc-faf-formplugin"));
                }
            } else if (adSet.contains(dataStatus)) { // 采集到指标&已经发生调整但是未应用到数据模型跳转到调整单
                FAFDataAdjustFormPlugin.openF7(this, analysisModelId, id);
            } else { // 已采集到指标（已调整 或 无调整）
                // The unboxing cast requires shownumber to hold a Boolean; the value decides
                // whether the process view shows numbers.
                boolean showNumber = (boolean)model.getValue("shownumber");
                ProcessViewReportFormPlugin.openF7(this, analysisModelId, id, sysNameAndModelName.t1, sysNameAndModelName.t2, showNumber);
            }
        }
    }

    /**
     * Both items are read without null checks, so the query filter must contain showdata and
     * shownumber.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // 1、记录隐藏的参数值
        FilterItemInfo filterItem = queryParam.getFilter().getFilterItem("showdata");
        FilterItemInfo showNumber = queryParam.getFilter().getFilterItem("shownumber");
        Object value = filterItem.getValue();
        Object showNumberValue = showNumber.getValue();

        // 2、执行原有逻辑
        boolean returnValue = super.verifyQuery(queryParam);

        // 3、查询后更新隐藏的值为记录的值
        queryParam.getFilter().addFilterItem("showdata", value);
        queryParam.getFilter().addFilterItem("shownumber", showNumberValue);

        if (returnValue) {
            // Caching happens only after the inherited checks pass, so a rejected query leaves the
            // previous system and model in the page cache.
            this.updateSystemModelCache();
        }
        return returnValue;
    }

    /**
     * Rows are shown as a tree that expands on the report_collectstatus column.
     */
    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        event.setTreeReportList(true);
        event.setTreeExpandColId("report_collectstatus");
    }

    /**
     * Key of the report filter control that afterBindData triggers a search on.
     */
    private static final String REPORT_FILTER_TAG = "reportfilterap";

    /**
     * 获取体系名称和模型名称
     */
    public Tuple2<String, String> getSysNameAndModelName() {
        String sysName = this.getPageCache().get("cache_system_name");
        String analysisModelName = this.getPageCache().get("cache_model_name");
        return new Tuple2<>(sysName, analysisModelName);
    }

    /**
     * Opens the pa_data_review2 report in a new main tab. FROM_F7 makes init skip the default
     * scheme and search automatically. showNumber is always false, so init leaves shownumber
     * unset. A non-null title replaces the localized default caption.
     */
    public static void openF7(AbstractFormPlugin that, String title, Object systemId, Object analysisModelId, Collection<Long> orgIds, Object periodId) {
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId("pa_data_review2");
        rsp.setCustomParam("analysis_system", systemId);
        rsp.setCustomParam("analysis_model", analysisModelId);
        rsp.setCustomParam("period", periodId);
        rsp.setCustomParam("FROM_F7", 1);
        rsp.setCustomParam("org", orgIds);
        rsp.setCustomParam("showNumber", false);
        rsp.setCaption(ResManager.loadKDString("数据查询", "FAFDataReview2Plugin_0", "macc-faf-formplugin"));
        if (title != null) {
            rsp.setCaption(title);
        }
        rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        that.getView().showForm(rsp);
    }

    /**
     * Unlike openF7 there is no custom title, and FROM_HyperLink makes the search wait for
     * afterBindData. account is passed only when non-null. filterGridColumn goes through fastjson
     * as a JSON string and is parsed back with the same type in buildCommonFilter.
     */
    public static void openF7FromHyperlink(AbstractFormPlugin that, Object systemId, Object analysisModelId, Object period, Collection<Object> orgIds, Object account, String originFilterJson, Map<String, Tuple<DimensionTypeEnum, List<Object>>> filterGridColumn) {
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId("pa_data_review2");
        rsp.setCustomParam("analysis_system", systemId);
        rsp.setCustomParam("analysis_model", analysisModelId);
        rsp.setCustomParam("period", period);
        rsp.setCustomParam("FROM_HyperLink", 1);
        rsp.setCustomParam("org", orgIds);
        rsp.setCustomParam("showNumber", false);
        if (account != null) {
            rsp.setCustomParam("account", account);
        }
        rsp.setCustomParam("originFilterJson", originFilterJson);
        rsp.setCustomParam("filterGridColumn", JSON.toJSONString(filterGridColumn));
        rsp.setCaption(ResManager.loadKDString("数据查询", "FAFDataReview2Plugin_0", "macc-faf-formplugin"));
        rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        that.getView().showForm(rsp);
    }

    /**
     * Copies the custom parameters from openF7 or openF7FromHyperlink into the model and decides
     * whether the report searches automatically. Later steps can turn auto search off but never
     * back on.
     */
    public void init() {
        IDataModel model = this.getModel();
        IReportView view = this.getView();
        ReportShowParameter rsp = (ReportShowParameter) view.getFormShowParameter();

        Object systemId = rsp.getCustomParam("analysis_system");
        Object analysisModelId = rsp.getCustomParam("analysis_model");
        // 从F7界面过来的
        if (rsp.getCustomParams().containsKey("FROM_F7")) {
            // Both entry paths skip the default filter scheme; only the F7 path searches on open,
            // while the hyperlink path searches from afterBindData.
            this.setNotLoadDefaultScheme(true);
            this.setAutoSearch(true);
        } else  if (rsp.getCustomParams().containsKey("FROM_HyperLink")) {
            this.setNotLoadDefaultScheme(true);
            this.setAutoSearch(false);
        }
        Object showNumber = rsp.getCustomParam("showNumber");
        // Only a Boolean true sets shownumber; false or a non-Boolean value leaves the model
        // default.
        if (showNumber instanceof Boolean && (boolean)showNumber) {
            model.setValue("shownumber", true);
        }
        if (systemId != null) {
            model.setValue("analysis_system", systemId);
        }
        if (analysisModelId != null) {
            // analysis_model is assigned outside the model's init state, unlike analysis_system,
            // and the init state is entered again afterwards for the remaining assignments.
            model.endInit();
            model.setValue("analysis_model", analysisModelId);
            model.beginInit();
        }

        FAFReportDynFieldClass.AbstractPeriod<?> abstractPeriod = null;
        Object periodId = rsp.getCustomParam("period");
        if (periodId != null) {
            // The dimension type comes from the page cache entry CurrentDimensionTypeCache, which
            // is not written in this class.
            String currentDimensionType = this.getPageCache().get("CurrentDimensionTypeCache");
            DimensionTypeEnum code = DimensionTypeEnum.getCode(currentDimensionType);

            // 仅对这些维度类型回填期间值
            if (code == DimensionTypeEnum.DATABASE || DimensionTypeEnum.PERIOD == code || code == DimensionTypeEnum.DATE
                    || code == DimensionTypeEnum.ASSISTANTDATA) {
                // buildPeriod returns the period field wrapper for this dimension type, and the
                // passed period id is written into it.
                abstractPeriod = buildPeriod(code);
                abstractPeriod.setValue(periodId);
            }
        }

        // 必要参数或必录期间缺失时不自动查询
        if (systemId == null || analysisModelId == null || abstractPeriod == null || abstractPeriod.isMustInput()
                && abstractPeriod.getValue() == null) {
            // Also reached when no period id was passed or the dimension type is not one of the
            // four above, because abstractPeriod then stays null. A period that is not must-input
            // but has no value does not block auto search.
            this.setAutoSearch(false);
        }

        // 获取传过来的默认核算组织
        Object orgIds;
        // Only a JSONArray value is applied; any other type, or no org parameter, leaves the org
        // field untouched.
        if ((orgIds = rsp.getCustomParam("org")) instanceof JSONArray) {
            OrgHelper.PermOrgResult permOrgResult = OrgHelper.getPermOrgSet(model.getDataEntityType().getName(),
                    view.getFormShowParameter().getAppId());
            Set<Object> originOrgSet = new HashSet<>((JSONArray) orgIds);
            // Without permission for all organizations, ids outside the permitted set are dropped.
            // Passing [101, 102] with only 101 permitted sets org to [101]. Each id is parsed from
            // its string form, so a non-numeric entry throws NumberFormatException.
            if (!permOrgResult.hasAllOrgPerm()) {
                Set<Long> permOrgSet = permOrgResult.getPermOrgs();
                // 移除无权限的组织
                Iterator<Object> originOrgIterator = originOrgSet.iterator();
                while (originOrgIterator.hasNext()) {
                    Object next = originOrgIterator.next();
                    Long currentOrgId = Long.parseLong(String.valueOf(next));
                    if (!permOrgSet.contains(currentOrgId)) {
                        originOrgIterator.remove();
                    }
                }
            }
            // The HashSet removes duplicate ids and does not keep the passed order.
            model.setValue("org", originOrgSet.toArray());
        }

        Object account;
        // Accounts are applied as passed, with no permission filtering.
        if ((account = rsp.getCustomParam("account")) instanceof JSONArray) {
            model.setValue("account", ((JSONArray)account).toArray());
        }
    }

    /**
     * Rebuilds the "filtergridap" grid: the current rows are cleared, rows from originFilterJson
     * are copied in, and one row is added for each dimension in filterGridColumn. The result is
     * written back with SetValue. Any exception is logged, and then the grid is not written back.
     */
    private void buildCommonFilter() {
        try {
            FilterGrid filterGrid = getControl("filtergridap");
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();

            // 清空默认过滤行，再通过代码绑定相关过滤字段的值
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
            filterRow.clear();
            String originFilterJson = (String) this.getView().getFormShowParameter().getCustomParam("originFilterJson");
            if(StringUtils.isNotEmpty(originFilterJson)){
                // The JSON is the serialized FilterCondition passed by openF7FromHyperlink.
                FilterCondition originFilterCondition = SerializationUtils.fromJsonString(originFilterJson, FilterCondition.class);
                List<SimpleFilterRow> originFilterRow = originFilterCondition.getFilterRow();
                if(originFilterRow != null && !originFilterRow.isEmpty()){
                    // 复制一份赋值避免影响原对象
                    for (SimpleFilterRow simpleFilterRow : originFilterRow) {
                        // Each copy gets the logic, field, compare type, entity and brackets of
                        // its source row; a row without values gets no value list.
                        SimpleFilterRow newCopyValueFilter = new SimpleFilterRow();
                        List<FilterValue> filterValueList = simpleFilterRow.getValue();
                        if(filterValueList != null && !filterValueList.isEmpty()){
                            // 避免多个map引用问题
                            for (FilterValue filterValue : filterValueList){
                                filterValue.setId(null);
                            }
                            newCopyValueFilter.setValue(filterValueList);
                        }
                        newCopyValueFilter.setLogic(simpleFilterRow.getLogic());
                        newCopyValueFilter.setFieldName(simpleFilterRow.getFieldName());
                        newCopyValueFilter.setCompareType(simpleFilterRow.getCompareType());
                        newCopyValueFilter.setCompareTypeDesc(simpleFilterRow.getCompareTypeDesc());
                        newCopyValueFilter.setEntityNumber(simpleFilterRow.getEntityNumber());
                        newCopyValueFilter.setLeftBracket(simpleFilterRow.getLeftBracket());
                        newCopyValueFilter.setRightBracket(simpleFilterRow.getRightBracket());
                        filterRow.add(newCopyValueFilter);
                    }
                }
            }

            // 动态列字段绑定问题
            String filterGridColumnJson = (String) this.getView().getFormShowParameter().getCustomParam("filterGridColumn");
            // When no filterGridColumn parameter was passed, parseObject returns null and the null
            // check below skips this step.
            Map<String, Tuple<DimensionTypeEnum, List<Object>>> filterGridColumn = JSON.parseObject(filterGridColumnJson, new TypeReference<Map<String, Tuple<DimensionTypeEnum, List<Object>>>>() {
            });
            if (filterGridColumn != null && !filterGridColumn.isEmpty()) {
                for (Map.Entry<String, Tuple<DimensionTypeEnum, List<Object>>> entry : filterGridColumn.entrySet()) {
                    String key = entry.getKey();
                    Tuple<DimensionTypeEnum, List<Object>> typeAndMember = entry.getValue();
                    List<Object> dimensionValueList = typeAndMember.item2;
                    // Dimensions without members add no filter row.
                    if (dimensionValueList == null || dimensionValueList.isEmpty()) {
                        continue;
                    }

                    SimpleFilterRow simpleFilterRow = new SimpleFilterRow();
                    simpleFilterRow.setLogic("0");
                    // DATABASE and ASSISTANTDATA dimensions filter on the number subfield of the
                    // key; every other type filters on the key itself.
                    switch (typeAndMember.item1) {
                        case DATABASE:
                        case ASSISTANTDATA:
                            simpleFilterRow.setFieldName(key + ".number");
                            break;
                        default:
                            simpleFilterRow.setFieldName(key);
                            break;
                    }
                    // Several members use an IN comparison, one member an EQUAL comparison, with
                    // the checkbox variants for DENUMS dimensions. A DATABASE entry keyed "k" with
                    // two members becomes an IN row on "k.number" holding two values.
                    if (dimensionValueList.size() > 1) {
                        simpleFilterRow.setCompareType(DimensionTypeEnum.DENUMS == typeAndMember.item1
                                ? CompareTypeEnum.CHECKBOXIN.getId() : CompareTypeEnum.IN.getId());
                        List<FilterValue> valueList = new ArrayList<>(dimensionValueList.size());
                        for (Object obj : dimensionValueList) {
                            FilterValue filterValue = new FilterValue();
                            filterValue.setValue(obj);
                            valueList.add(filterValue);
                        }
                        simpleFilterRow.setValue(valueList);
                    } else {
                        simpleFilterRow.setCompareType(DimensionTypeEnum.DENUMS == typeAndMember.item1
                                ? CompareTypeEnum.CHECKBOXEQUAL.getId() : CompareTypeEnum.EQUAL.getId());
                        FilterValue filterValue = new FilterValue();
                        filterValue.setValue(dimensionValueList.get(0));
                        List<FilterValue> valueList = new ArrayList<>(1);
                        valueList.add(filterValue);
                        simpleFilterRow.setValue(valueList);
                    }
                    filterRow.add(simpleFilterRow);
                }
            }
            // Without this call the rows changed above are not pushed back to the grid.
            filterGrid.SetValue(filterCondition);
        } catch (Exception ex) {
            logger.error("FAFDataReview2Plugin build common filter error", ex);
        }
    }

    /**
     * Opening is cancelled when the license check reports no license; the check's message and
     * alternative show parameter are set in every case.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        final String bizAppId = ShowFormHelper.getBizAppId(e.getFormShowParameter());
        final String formId = e.getFormShowParameter().getFormId();
        LicenseCheckResult checkResult = LicenseUtil.Check(bizAppId, formId);
        boolean hasLicense = checkResult.getHasLicense();
        e.setCancel(!hasLicense);
        e.setCancelMessage(checkResult.getMsg());
        e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
    }

    /**
     * Returns the selected analysis model; when none is selected it shows a tip and returns null.
     */
    private DynamicObject getFmodel() {
        DynamicObject dy = (DynamicObject) getModel().getValue("analysis_model");
        if (dy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“分析模型”。", "FAFIndexEdit_6", "macc-faf-formplugin"));
            return null;
        }
        return dy;
    }

    /**
     * Returns the selected analysis system; when none is selected it shows a tip and returns null.
     */
    private DynamicObject getFsystem() {
        DynamicObject dy = (DynamicObject) getModel().getValue("analysis_system");
        if (dy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“分析体系”。", "FAFIndexEdit_7", "macc-faf-formplugin"));
            return null;
        }
        return dy;
    }

    /**
     * Writes the primary key and name of the selected system and model into the page cache. A
     * missing selection shows a tip and leaves that pair's previous entries in place.
     */
    private void updateSystemModelCache() {
        DynamicObject fsystem = getFsystem();
        if (fsystem != null) {
            this.getPageCache().put("cache_system_pk", String.valueOf(fsystem.getPkValue()));
            this.getPageCache().put("cache_system_name", fsystem.getString("name"));
        }

        DynamicObject fmodel = getFmodel();
        if (fmodel != null) {
            this.getPageCache().put("cache_model_pk", String.valueOf(fmodel.getPkValue()));
            this.getPageCache().put("cache_model_name", fmodel.getString("name"));
        }
    }

    /**
     * A missing or non-numeric cache entry makes Long.valueOf fail, and that failure is rethrown
     * as a KDBizException.
     */
    private Long getSystemPkValue() {
        try {
            return Long.valueOf(this.getPageCache().get("cache_system_pk"));
        } catch (Exception ex) {
            throw new KDBizException("cache system is null.");
        }
    }

    /**
     * Used by processRowData and hyperLinkClick; before updateSystemModelCache has stored a model
     * id it throws a KDBizException.
     */
    private Long getModelPkValue() {
        try {
            return Long.valueOf(this.getPageCache().get("cache_model_pk"));
        } catch (Exception ex) {
            throw new KDBizException("cache model is null.");
        }
    }
}
