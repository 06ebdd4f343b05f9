/*
 * Drives a report query form in which the user picks a report definition, organizations and a
 * period, and then runs, exports or drills into the report. verifyQuery checks the required fields
 * and turns the analysis model's period and organization dimensions plus the filter grid into
 * QFilters. It also builds a readable search summary and writes an operation log. packageData
 * formats each measure cell with the precision of its measure. hyperLinkClick rebuilds the
 * dimension members behind a clicked cell from the report definition's row item formula and its
 * column entries, then opens the detail view through FAFDataReview2Plugin. The methods share the
 * model fields "report", "org" and "period" and the page cache entries "tablenumber" and
 * "searchCondition"; preOpenForm applies a license check to every form this view opens.
 */
package kd.macc.faf.report;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.FAFAbstactModelReport;
import kd.macc.faf.FAFReportDynFieldClass;
import kd.macc.faf.common.OpLogProxy;
import kd.macc.faf.datareview.FAFCustomReportFilter;
import kd.macc.faf.datareview.FAFDataReview2Plugin;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;
import kd.macc.faf.helper.FAFMeasureHelper;
import kd.macc.faf.helper.ReportPublishDataHelper;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.CalculateUtils;
import kd.macc.faf.util.LicenseUtil;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 展示跳转报表查看
 */
public class FAFReportShowFormPlugin extends FAFAbstactModelReport implements BeforeF7SelectListener,
        HyperLinkClickListener {

    /**
     * Column keys that packageData leaves unformatted; their cell values are never parsed as
     * numbers.
     */
    String[] excludeFormatField = {"fseq", "report_item"};
    private static final Log logger = LogFactory.getLog(FAFReportShowFormPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs after the superclass has set up the new data, so the period control is built on
        // initialized fields, starting with the DATABASE dimension type.
        buildPeriod(DimensionTypeEnum.DATABASE);
    }

    public FAFReportShowFormPlugin() {
        // Hands the superclass the field keys this form uses for the report selector,
        // organizations, period and date range, and turns off the superclass's organization
        // authority flag.
        super("report", "org", null, "period", "daterange");
        setOrgNeedAuthority(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change set entry is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("org".equals(name) && newValue instanceof Collection) {
            Collection<?> collection = (Collection) newValue;
            // Only a warning: a 21st organization stays selected, and the hard limit of 20 is
            // enforced later in verifyQuery.
            if (collection.size() > 20) {
                getView().showTipNotification(ResManager.loadKDString("过滤条件中，最多选取20个组织。", "FAFReportShowFormPlugin_0", "macc-faf-formplugin"));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Super runs first so the base listeners stay registered; this plugin then handles F7
        // selection on "report" and hyperlink clicks in the "reportlistap" grid.
        super.registerListener(e);
        IReportView view = getView();
        BasedataEdit analysisModel = (BasedataEdit) view.getControl("report");
        analysisModel.addBeforeF7SelectListener(this);
        ReportList reportList = (ReportList)view.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Super runs first; only the "report" field then gets the per-user permission filter.
        super.beforeF7Select(evt);
        String fieldKey = evt.getProperty().getName();
        if ("report".equals(fieldKey)) {
            addRoleAndUserPermission(evt);
        }
    }

    /**
     * Resolves the analysis model of the selected report and returns its primary key, or null when
     * no report is chosen or the report has no model; the key is cast to Long.
     */
    @Override
    public Long getModelPkID() {
        DynamicObject report = (DynamicObject) getModel().getValue("report");
        if (report == null) {
            return null;
        }
        DynamicObject analysisModel;
        if ((analysisModel = report.getDynamicObject("analysis_model")) == null) {
            return null;
        }
        return (Long) analysisModel.getPkValue();
    }

    @Override
    public Long getSystemId() {
        // Reads the model from cache and returns its analysis_system_id, or null when there is no
        // model or it cannot be loaded.
        Long modelPkID = getModelPkID();
        if (modelPkID != null) {
            DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(modelPkID,
                    "pa_analysismodel");
            if (analysisModel != null) {
                return analysisModel.getLong("analysis_system_id");
            }
        }
        return null;
    }

    @Override
    public ReportFilter getPaCustomReportFilter(ReportFilter control) {
        // The resolver maps the selected report object to its analysis_model and returns null when
        // no report is given.
        return new FAFCustomReportFilter(this, control, (dynamicObject -> {
            if (dynamicObject == null) {
                return null;
            }
            return dynamicObject.getDynamicObject("analysis_model");
        }));
    }

    @Override
    public void beforeSelectPeriodOrOrgOrAccount(String fieldKey, Map<String, QFilter[]> map, BeforeF7SelectEvent evt) {
        DynamicObject report = (DynamicObject) getModel().getValue("report");
        // Without a report the period, org or account F7 is cancelled with a tip, because the
        // prepared filters depend on the report's model.
        if (report == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择报表。", "FAFReportShowFormPlugin_1", "macc-faf-formplugin"));
            evt.setCancel(true);
        } else {
            BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();
            String name = basedataEdit.getKey();
            // Filters are looked up by the key of the control that raised the event; a missing key
            // adds nothing, and found filters are appended to the existing list filters.
            QFilter[] qFilters = map.get(name);
            if (qFilters != null) {
                ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                for (QFilter qFilter : qFilters) {
                    listFilterParameter.getQFilters().add(qFilter);
                }
            }
        }
    }

    @Override
    protected String getModelTableNumber() {
        // Returns null when the page cache holds no "tablenumber" entry.
        return getPageCache().get("tablenumber");
    }

    private void addRoleAndUserPermission(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // setFilter replaces any list filter already present with the permission filter for the
        // current user.
        param.getListFilterParameter().setFilter(ReportPublishDataHelper.getPermQFilterByUserId(RequestContext.get().getCurrUserId()));
    }

    /**
     * 查询前构建QFilter
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        IDataModel model = getModel();
        IReportView view = getView();
        try {
            // Collects the period filter, the organization filter and the filter grid filter, in
            // that order.
            List<QFilter> filterList = new ArrayList<>(3);
            DynamicObject report = (DynamicObject) model.getValue("report");
            DynamicObjectCollection orgDynamic = (DynamicObjectCollection) model.getValue("org");
            // Quoted display names of every missing required field, gathered so one tip can list
            // them all joined by "、".
            List<String> nullFilter = new ArrayList<>(3);
            if (report == null) {
                List<String> valid = Collections.singletonList("report");
                String fieldNames = valid.stream().map(s -> String.format("\"%s\"",
                        ((FieldEdit) this.getControl(s)).getDisplayName().getLocaleValue())).collect(Collectors.joining("、"));
                nullFilter.add(fieldNames);
            }
            // 期间
            FAFReportDynFieldClass.AbstractPeriod<?> abstractPeriod = getCurrentDimensionType();
            Object value = abstractPeriod.getValue();
            // An empty period counts as missing only when the period control is mandatory.
            if (value == null && abstractPeriod.isMustInput()) {
                nullFilter.add("\"" + abstractPeriod.getControlName() + "\"");
            }
            if (!CollectionUtils.isEmpty(nullFilter)) {
                view.showTipNotification(String.format(ResManager.loadKDString("请按要求填写%s。", "FAFReportShowFormPlugin_3", "macc-faf-formplugin"), StringUtils.join(nullFilter, "、")));
                return false;
            }
            // An empty optional period also stops the query, but without a tip, because the period
            // filter below needs a value.
            if (report == null || value == null) {
                return false;
            }

            // The superclass checks run only once the report and period are known to be present.
            if (!super.verifyQuery(queryParam)) {
                return false;
            }

            // 根据分析模型构建QFilter
            Long analysisModelId = report.getLong("analysis_model_id");
            DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
            // The report id doubles as the sort info passed to the query.
            queryParam.setSortInfo(report.get("id").toString());

            // 期间
            String periodNumber = analysisModelObj.getDynamicObjectCollection("dimension_entry").stream().filter(p -> DimensionNecessityEnum.PERIOD.getCode().equals(p.getString("necessity_dim"))).map(p -> p.getDynamicObject("dimension").getString("number")).findFirst().orElse(null);
            // Uses the number of the first dimension entry flagged as PERIOD necessity (null if
            // none) as the field the period filter applies to.
            filterList.add(abstractPeriod.getQFilter(periodNumber));

            //组织
            String orgNumber = analysisModelObj.getDynamicObjectCollection("dimension_entry").stream().filter(p -> DimensionNecessityEnum.ORG.getCode().equals(p.getString("necessity_dim"))).map(p -> p.getDynamicObject("dimension").getString("number")).findFirst().orElse(null);
            // The organization filter is added only when organizations are chosen; more than 20
            // rejects the query here. The "in" set holds primary keys, so duplicate selections
            // collapse.
            if (!CollectionUtils.isEmpty(orgDynamic)) {
                if (orgDynamic.size() > 20) {
                    view.showTipNotification(ResManager.loadKDString("过滤条件中，最多选取20个组织。", "FAFReportShowFormPlugin_0", "macc-faf-formplugin"));
                    return false;
                }
                filterList.add(new QFilter(orgNumber, "in", orgDynamic.stream().map(p -> p.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet())));
            }
            // Grid rows are compiled against the detail entity derived from the model's
            // tablenumber; writing the compiled filter back into the condition keeps the grid
            // state in step with the QFilter added.
            FilterGrid filterGrid = (FilterGrid) this.getControl("filtergridap");
            if (filterGrid != null) {
                FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
                FilterCondition fc = filterGridState.getFilterCondition();
                List<SimpleFilterRow> filterRow = fc.getFilterRow();
                if (filterRow != null && !filterRow.isEmpty()) {
                    String entityName = AnalysisModelUtil.buildDetailEntityNumber(analysisModelObj.getString("tablenumber"));
                    MainEntityType dataType = EntityMetadataCache.getDataEntityType(entityName);
                    FilterBuilder filterBuilder = new FilterBuilder(dataType, fc, model);
                    filterBuilder.buildFilter(false);
                    FilterObject fo = filterBuilder.getFilterObject();
                    fc.setFilter(fo.getFilter());

                    QFilter qFilter = filterBuilder.getQFilter();
                    filterList.add(qFilter);
                }
            }

            FilterInfo filterInfo = queryParam.getFilter();
            // The collected list replaces the QFilters of the query's FilterInfo.
            filterInfo.setQFilters(filterList);

            queryParam.setFilter(filterInfo);
            // Builds a summary such as "报表：name；  period label：text；  " and adds "组织：A，B；  " only
            // when organizations were chosen.
            StringBuilder sb = new StringBuilder();
            sb.append(new LocaleString(ResManager.loadKDString("报表", "FAFReportShowFormPlugin_5", "macc-faf-formplugin")).toString()).append("：")
                    .append(((DynamicObject) model.getValue("report")).getString("name")).append("；  ");
            sb.append(abstractPeriod.getControlName()).append("：").append(abstractPeriod.getQFilterShowMessage()).append("；  ");
            String orgNames = orgDynamic.stream().map(p -> (DynamicObject) p.get("fbasedataid")).map(p -> p.getString("name")).collect(Collectors.joining("，"));
            if (StringUtils.isNotEmpty(orgNames)) {
                sb.append(new LocaleString(ResManager.loadKDString("组织", "FAFReportShowFormPlugin_7", "macc-faf-formplugin")).toString()).append("：").append(orgNames).append("；  ");
            }
            String msg = sb.toString();

            // The summary is cached under "searchCondition" and pushed to the "reportfilterap"
            // control on the client.
            IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
            this.getPageCache().put("searchCondition", msg);
            clientViewProxy.preInvokeControlMethod("reportfilterap", "updateSearchCondition", new Object[]{msg});
            // 保存客户端日志
            saveOperLog("query", new MultiLangEnumBridge("查询", "FAFReportShowFormPlugin_8", "macc-faf-formplugin"));

            return true;
        } catch (Exception e) {
            // Any failure is handed to the exception helper; the false below is reached only if
            // that helper returns normally.
            PluginExceptionHelper.throwKDBizException(e);
        }
        return false;
    }

    /**
     * Export only writes an operation log; the columns and data pass through unchanged.
     */
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {
        try {
            // 保存客户端日志
            saveOperLog("export", new MultiLangEnumBridge("导出", "FAFReportShowFormPlugin_9", "macc-faf-formplugin"));
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * Builds the log description from the report number, the period text and the organization
     * numbers. With numbers "O1" and "O2" the three-argument template is used and its third
     * argument is "O1，O2"; with no organizations the two-argument template is used.
     */
    private void saveOperLog(String opKey, MultiLangEnumBridge opNameBridge) {
        IDataModel model = this.getModel();
        FAFReportDynFieldClass.AbstractPeriod<?> abstractPeriod = getCurrentDimensionType();
        DynamicObjectCollection orgDynamic = (DynamicObjectCollection) model.getValue("org");
        String orgNumbers = orgDynamic.stream().map(p -> (DynamicObject) p.get("fbasedataid")).map(p -> p.getString("number")).collect(Collectors.joining("，"));

        MultiLangEnumBridge opDescBridge = null;
        String[] opDescArgs = null;
        if (StringUtils.isEmpty(orgNumbers)) {
            opDescBridge = new MultiLangEnumBridge("报表：%1$s，期间：%2$s", "FAFReportShowFormPlugin_11", "macc-faf-formplugin");
            opDescArgs = new String[]{((DynamicObject) model.getValue("report")).getString("number"), abstractPeriod.getQFilterShowMessage()};
        } else {
            opDescBridge = new MultiLangEnumBridge("报表：%1$s，期间：%2$s，组织：%3$s", "FAFReportShowFormPlugin_12", "macc-faf-formplugin");
            opDescArgs = new String[]{((DynamicObject) model.getValue("report")).getString("number"), abstractPeriod.getQFilterShowMessage(), orgNumbers};
        }

        // The view's entity id identifies the logged form.
        OpLogProxy.create(this.getView().getEntityId())
                .setOpName(opKey, opNameBridge)
                .setOpDesc(opDescBridge, opDescArgs)
                .saveLog();
    }

    /**
     * 根据精度格式化数值
     *
     * @param e 数值对象
     */
    @Override
    public void packageData(PackageDataEvent e) {
        // Only cells raised by a ReportColumn are formatted; other package events are left alone.
        if (ReportColumn.class.isAssignableFrom(e.getSource().getClass())) {
            DynamicObject report = ((DynamicObject) this.getModel().getValue("report"));
            DynamicObject analysisModel = report.getDynamicObject("analysis_model");
            // Starts empty so every measure falls back to precision 2 when the report has no
            // measure entries.
            Map<String, Integer> measureScaleMap = new HashMap<>(0);
            String showorder = "";
            try {
                // The report definition and its model are loaded again on each call, for every
                // cell packaged.
                DynamicObject loadReport = BusinessDataServiceHelper.loadSingle(report.get("id"), "pa_reportdefinition");
                DynamicObjectCollection measureEntry = loadReport.getDynamicObjectCollection("measureentry");
                if (measureEntry != null && !measureEntry.isEmpty()) {
                    // The first measure entry's showorder decides whether the measure code leads
                    // or trails the column key.
                    showorder = measureEntry.get(0).getString("showorder");
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(analysisModel.get("id"), "pa_analysismodel");
                    List<String> measureNumberList = dynamicObject.getDynamicObjectCollection("measure_entry").stream().map(x -> x.getDynamicObject("measure").getString("number")).collect(Collectors.toList());
                    // Scales are looked up for every measure of the model within its analysis
                    // system.
                    measureScaleMap = FAFMeasureHelper.getMeasureScaleMap(dynamicObject.getLong("analysis_system_id"), measureNumberList);
                }
            } catch (Exception ex) {
                logger.error("FAFReportShowFormPlugin precision analysis error", ex);
                // Any lookup failure is logged and surfaces as a localized business exception
                // instead of leaving the cell unformatted.
                throw new KDBizException(ResManager.loadKDString("模型解析自定义精度失败。", "FAFReportShowFormPlugin_10", "macc-faf-formplugin"));
            }
            String key = ((ReportColumn) e.getSource()).getFieldKey();
            String value = e.getRowData().getString(key);
            // Empty values and the excluded keys keep their raw text.
            if (StringUtils.isNotEmpty(value) && !ArrayUtils.contains(excludeFormatField, key)) {
                // Column keys join member codes and the measure code with "!,!". With key
                // "D1!,!M1" and showorder other than "0" the measure is the last part, "M1"; with
                // showorder "0" it is the first part.
                String[] keySplit = key.split("!,!");
                String measureField;
                if ("0".equals(showorder)) {
                    // 度量在前
                    measureField = keySplit[0];
                } else {
                    // 度量在后
                    measureField = keySplit[keySplit.length - 1];
                }
                // Falls back to two decimals when the measure has no configured scale.
                int precision = measureScaleMap.get(measureField) != null ? measureScaleMap.get(measureField) : 2;
                // Builds the pattern from the precision: 3 gives "#,##0.000", and 0 gives "#,##0"
                // with no decimal point because the point is added only in the first loop pass.
                StringBuilder precisionFormat = new StringBuilder("#,##0");
                for (int i = 0; i < precision; i++) {
                    if (i == 0) {
                        precisionFormat.append(".");
                    }
                    precisionFormat.append("0");
                }
                // The value must be numeric text. Rounding HALF_UP first fixes the rounding mode
                // instead of leaving it to DecimalFormat, so 1234.565 at precision 2 becomes
                // "1,234.57".
                BigDecimal bigDecimal = new BigDecimal(value);
                bigDecimal = bigDecimal.setScale(precision, RoundingMode.HALF_UP);
                DecimalFormat decimalFormat = new DecimalFormat(precisionFormat.toString());
                e.setFormatValue(decimalFormat.format(bigDecimal));
            }
        }
    }


    /**
     * 报表编写的分录部分，点击取数字段跳转到数据明细表展示的明细
     *
     * @param hyperLinkClickEvent 超链接点击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // The clicked field name has dots replaced by underscores, so each row property name is
        // converted the same way and compared; for example property "a.b" matches "a_b", and the
        // first match wins.
        String hyperLinkFieldName = hyperLinkClickEvent.getFieldName();
        // 反查点号被替换前的原始字段名
        DataEntityPropertyCollection properties = hyperLinkClickEvent.getRowData().getDynamicObjectType().getProperties();
        // 点号替换成_后的字段名
        String afterReplaceFieldName;
        // 原始的字段名
        String fieldName = null;
        for (IDataEntityProperty property : properties) {
            afterReplaceFieldName = property.getName().replaceAll("\\.", "_");
            if (afterReplaceFieldName.equals(hyperLinkFieldName)) {
                fieldName = property.getName();
                break;
            }
        }
        logger.info(String.format("FAFReportShowFormPlugin hyperLinkClick fieldName : %s", fieldName));
        // A name that matches no property leaves the click with no effect.
        if (fieldName == null) {
            return;
        }

        try {
            IDataModel model = this.getModel();
            // 构造一个过滤条件，跳转到分析模型的F7参照
            DynamicObject reportDefinition = BusinessDataServiceHelper.loadSingle(model.getValue("report_id"),
                    "pa_reportdefinition");
            if (reportDefinition == null) {
                return;
            }
            DynamicObjectCollection rowReportItemEntry = reportDefinition.getDynamicObjectCollection("rowentry");
            DynamicObjectCollection columnDimEntry = reportDefinition.getDynamicObjectCollection("columnentry");
            DynamicObjectCollection measureEntry = reportDefinition.getDynamicObjectCollection("measureentry");
            // Drilling needs all three entry lists to be non-empty; otherwise the click does
            // nothing.
            if (rowReportItemEntry == null || rowReportItemEntry.isEmpty()
                    || columnDimEntry == null || columnDimEntry.isEmpty()
                    || measureEntry == null || measureEntry.isEmpty()) {
                return;
            }
            // 根据度量顺序字段判断列维与度量顺序
            boolean measureAfterDim = true;
            // showorder "0" puts the measure first in the field name, so member values then start
            // at index 1 instead of 0.
            String showOrder = measureEntry.get(0).getString("showorder");
            if ("0".equals(showOrder)) { // 度量在前，维度在后
                measureAfterDim = false;
            }
            // 获取模型id，系统id，期间、组织
            Long modelId = getModelPkID();
            Long systemId = getSystemId();
            Object period = getCurrentDimensionType().getValue();
            Set<Object> orgSet = null;
            DynamicObjectCollection orgDynamic = (DynamicObjectCollection) model.getValue("org");
            // orgSet stays null when no organization is chosen, which also decides below whether
            // an organization column holds a slot in the field name.
            if (orgDynamic != null && !orgDynamic.isEmpty()) {
                orgSet = orgDynamic.stream().map(p -> (p.getDynamicObject("fbasedataid")).getPkValue()).collect(Collectors.toSet());
            }
            Object account = null;
            // Insertion order is kept, so a row dimension entry precedes those from column
            // dimensions.
            Map<String, Tuple<DimensionTypeEnum, List<Object>>> filterGridColumn = new LinkedHashMap<>(1);

            // 获取期间/组织/科目维度字段
            DynamicObject analysisModel = BusinessDataServiceHelper.loadSingle(modelId, "pa_analysismodel");
            DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
            // 组织维度字段
            String orgField = null;
            // 期间维度字段
            String periodField = null;
            // 科目维度字段
            String accountField = null;
            // Finds the model's organization, period and account dimension numbers; if several
            // entries share a necessity, the last one wins.
            if (dimensionEntry != null) {
                for (DynamicObject dimensionRow : dimensionEntry) {
                    String necessityDim = dimensionRow.getString("necessity_dim");
                    DynamicObject dimension = dimensionRow.getDynamicObject("dimension");
                    if (DimensionNecessityEnum.ORG.getCode().equals(necessityDim)) {
                        orgField = dimension.getString("number");
                    } else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessityDim)) {
                        periodField = dimension.getString("number");
                    } else if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessityDim)) {
                        accountField = dimension.getString("number");
                    }
                }
            }
            // 行维取报表项目的计算公式
            int rowIndex = hyperLinkClickEvent.getRowIndex() - 1;
            Long reportItemId = rowReportItemEntry.get(rowIndex).getLong("reportitem_id");
            DynamicObject reportItem = BusinessDataServiceHelper.loadSingle(reportItemId, "pa_reportitem");
            String computeType = reportItem.getString("comptype");
            String formula = reportItem.getString("formulacom_tag");
            // Only report items with comptype "0" and a non-empty formula add row members; each
            // formula element is restored to its member code first.
            if ("0".equals(computeType) && StringUtils.isNotEmpty(formula)) {
                Long dimensionId = reportItem.getDynamicObject("group").getLong("dimension_id");
                DynamicObject reportDim = BusinessDataServiceHelper.loadSingle(dimensionId, "pa_dimension");
                DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(reportDim.getString("dimensiontype"));
                String rowDimKey = reportDim.getString("number");
                Set<String> dimMemberSet = CalculateUtils.getElementFromFormula(formula);
                Set<String> restoreDimMemberSet = new HashSet<>(dimMemberSet.size());
                for (String memberCode : dimMemberSet) {
                    restoreDimMemberSet.add(CalculateUtils.restoreFormulaItem(memberCode, false));
                }
                logger.info(String.format("FAFReportShowFormPlugin dimMemberSet : %s, restoreDimMemberSet : %s", JSON.toJSONString(dimMemberSet), JSON.toJSONString(restoreDimMemberSet)));
                // When the row dimension is the account, the member codes are turned into primary
                // keys of the dimension's source entity, limited by its type field and group or by
                // its assistant data group.
                if (rowDimKey.equals(accountField)) { // 行维的科目
                    QFilter qFilter = new QFilter("number", "in", restoreDimMemberSet);
                    String entityNumber = "";
                    if (DimensionTypeEnum.DATABASE == dimType) {
                        entityNumber = reportDim.getDynamicObject("dimensionsource").getString("number");
                        String typeField = reportDim.getString("typefield");
                        Object groupId = reportDim.get("group_id");
                        if (StringUtils.isNotEmpty(typeField)) {
                            qFilter.and(typeField, "=", groupId);
                        }
                    } else if (DimensionTypeEnum.ASSISTANTDATA == dimType) {
                        entityNumber = "bos_assistantdata_detail";
                        Object groupId = reportDim.get("assistantsource_id");
                        qFilter.and("group", "=", groupId);
                    }
                    account = QueryServiceHelper.queryPrimaryKeys(entityNumber, qFilter.toArray(), null, -1);
                } else if (!rowDimKey.equals(orgField) && !rowDimKey.equals(periodField)) { // 排除分析模型中的组织、期间维度
                    filterGridColumn.put(rowDimKey, Tuple.create(dimType, new ArrayList<>(restoreDimMemberSet)));
                }
            }
            // 列维取查询记录
            String[] memberValueAndMeasure = fieldName.split("!,!");
            // Position in the split field name of the first member value, moved forward only by
            // columns that hold a slot.
            int memberValueIndex = measureAfterDim ? 0 : 1;
            for (DynamicObject dimColumn : columnDimEntry) {
                DynamicObject dimension = dimColumn.getDynamicObject("dimension");
                String dimNumber = dimension.getString("number");

                // 是否为分析模型中的组织、期间、科目维度
                boolean isNecessityDimension = dimNumber.equals(orgField) || dimNumber.equals(periodField) || dimNumber.equals(accountField);

                DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
                String memberNumber = dimColumn.getString("membernumber");
                // 优先取编码后的成员名称
                String memberName = dimColumn.getString("membernameencode");
                if (StringUtils.isEmpty(memberName)) {
                    memberName = dimColumn.getString("membername");
                }
                String memberId = dimColumn.getString("memberid");

                // Records whether this column dimension holds a slot in the field name, so
                // memberValueIndex stays aligned with the split parts.
                boolean dimFieldExist = false;  // 该列维是否在字段名中占位
                // A slot is held by database or assistant data dimensions other than organization
                // and period, by OTHER dimensions with only a member name, and by DENUMS
                // dimensions with both a member name and a number.
                if ((!dimNumber.equals(orgField) && !dimNumber.equals(periodField)
                        && (DimensionTypeEnum.DATABASE == dimensionType || DimensionTypeEnum.ASSISTANTDATA == dimensionType))
                        || (dimensionType == DimensionTypeEnum.OTHER && StringUtils.isNotEmpty(memberName) && StringUtils.isEmpty(memberId) && StringUtils.isEmpty(memberNumber))
                        || (dimensionType == DimensionTypeEnum.DENUMS && StringUtils.isNotEmpty(memberName) && StringUtils.isNotEmpty(memberNumber))) {
                    dimFieldExist = true;
                } else if (isNecessityDimension && (StringUtils.isEmpty(memberName) && StringUtils.isEmpty(memberId) && StringUtils.isEmpty(memberNumber))) {
                    // 组织维度：已过滤组织时占位
                    // 期间维度：取数库、辅助数据或期间类型需已选期间，日期类型直接占位
                    if (dimNumber.equals(orgField) && orgSet != null) {
                        dimFieldExist = true;
                    } else if (dimNumber.equals(periodField)) {
                        if (DimensionTypeEnum.DATABASE == dimensionType || DimensionTypeEnum.ASSISTANTDATA == dimensionType || DimensionTypeEnum.PERIOD == dimensionType) {
                            Object fieldObject = model.getValue("period");
                            if (fieldObject instanceof DynamicObjectCollection || fieldObject instanceof DynamicObject) {
                                dimFieldExist = true;
                            }
                        } else if (DimensionTypeEnum.DATE == dimensionType) {
                            dimFieldExist = true;
                        }
                    }
                }

                if (dimFieldExist) {
                    // 组织和期间前面已经统一取值，这里不需要再取
                    if (!dimNumber.equals(orgField) && !dimNumber.equals(periodField)) {
                        String convertedMemberCode = memberValueAndMeasure[memberValueIndex];
                        // 还原成员编码
                        String restoreMemberCode = CalculateUtils.restoreFormulaItem(convertedMemberCode, false);
                        logger.info(String.format("FAFReportShowFormPlugin convertedMemberCode : %s, restoreMemberCode : %s", convertedMemberCode, restoreMemberCode));
                        // A column account replaces any account found from the row, looking up the
                        // key of the single restored code with limit 1.
                        if (dimNumber.equals(accountField)) { // 列维的科目
                            QFilter qFilter = new QFilter("number", "=", restoreMemberCode);
                            String entityNumber = "";
                            if (DimensionTypeEnum.DATABASE == dimensionType) {
                                entityNumber = dimension.getDynamicObject("dimensionsource").getString("number");
                                String typeField = dimension.getString("typefield");
                                Object groupId = dimension.get("group_id");
                                if (StringUtils.isNotEmpty(typeField)) {
                                    qFilter.and(typeField, "=", groupId);
                                }
                            } else if (DimensionTypeEnum.ASSISTANTDATA == dimensionType) {
                                entityNumber = "bos_assistantdata_detail";
                                Object groupId = dimension.get("assistantsource_id");
                                qFilter.and("group", "=", groupId);
                            }
                            account = QueryServiceHelper.queryPrimaryKeys(entityNumber, qFilter.toArray(), null, 1);
                        } else {
                            // Other column dimensions filter on exactly one restored member code.
                            filterGridColumn.put(dimNumber, Tuple.create(dimensionType, Collections.singletonList(restoreMemberCode)));
                        }
                    }
                    // Incremented for every slot, organization and period included, so later
                    // columns read the right part.
                    memberValueIndex++;  // 组织和期间也需要累加
                }
            }
            // 获取字段过滤条件的字符串
            FilterGrid filterGrid = (FilterGrid) this.getControl("filtergridap");
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
            // The current grid condition is serialized to JSON so the opened view can start from
            // the same filters.
            String originFilterJson = SerializationUtils.toJsonString(filterCondition);
            FAFDataReview2Plugin.openF7FromHyperlink(this, systemId, modelId, period, orgSet, account, originFilterJson, filterGridColumn);
        } catch (Exception e) {
            // Errors are logged with their stack trace before the helper turns them into a
            // business exception.
            logger.error("FAFReportShowFormPlugin hyperLinkClick error", e);
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * 对即将弹出的页面进行校验，校验 license
     *
     * @param e 打开页面前事件
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Every form this view is about to open goes through a license check by business app and
        // form id.
        String bizAppId = ShowFormHelper.getBizAppId(e.getFormShowParameter());
        String formId = e.getFormShowParameter().getFormId();
        // 校验 license 并提示
        LicenseCheckResult checkResult = LicenseUtil.Check(bizAppId, formId);
        boolean hasLicense = checkResult.getHasLicense();
        // Opening is cancelled only when the license is missing, but the message and cancel
        // parameter are copied from the result in every case.
        e.setCancel(!hasLicense);
        e.setCancelMessage(checkResult.getMsg());
        e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
    }

}
