/*
 * Runs the trial calculation report for one index: it picks the index, builds a table of
 * per-dimension filter rows, and turns those rows into query parameters. openBy first checks that
 * the index can be built, then opens the report in a new main tab, passing the index key and
 * use-org id as custom parameters. afterCreateNewData and changes to the index field rebuild the
 * dimension rows from the index root. Clicking a row's value text opens a picker that depends on
 * compare type and dimension type, and closedCallBack writes the result back into that row.
 * verifyQuery packs the rows into the ReportQueryParam custom map, which the report query, the
 * Qing (light analysis) page and cache clearing all read.
 */
package kd.macc.faf.fas;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.common.OpLogProxy;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.fas.dto.FAFDateRange;
import kd.macc.faf.fas.enums.FAFComparisonEnum;
import kd.macc.faf.fas.enums.FAFIndexCategoryEnum;
import kd.macc.faf.fas.enums.FAFParamsCompareEnum;
import kd.macc.faf.fas.enums.FAFSystemVariableEnum;
import kd.macc.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.fas.qing.FAFIndexQingDataProvider;
import kd.macc.faf.fas.service.helper.FAFCalcCacheServiceHelper;
import kd.macc.faf.helper.FAFDimensionHelper;
import kd.macc.faf.util.BaseDataUtil;

/**
 * 指标试计算
 *
 */
public class FAFIndexTestRptPlugin extends AbstractReportFormPlugin {
    /**
     * Form id of the report page that openBy opens.
     */
    private static final String FORMID = "pa_fasindex_testcalculate";

    /**
     * Custom parameter key that carries the index primary key from openBy to afterCreateNewData;
     * it holds the same string as the field key below.
     */
    private static final String P_FASINDEX = "fasindex";

    private static final String F_FASINDEX = "fasindex";
    private static final String F_COMPARISONTYPE = "comparisontypes";
    private static final String F_INCLUDEPROCESS = "includeProcess";

    /**
     * Entry of dimension filter rows. Each row has a dimension, a compare type, valueids (the
     * stored value: a comma list of ids, free text, an enum value, a variable code or a date range
     * string) and valuetext (what the user sees).
     */
    private static final String ENTRY_PARAMS = "entryentityparams";
    private static final String F_E_DIMENSION = "dimension";
    private static final String F_E_VALUETEXT = "valuetext";
    private static final String F_E_COMPARETYPE = "comparetype";
    private static final String F_E_VALUEIDS = "valueids";

    /**
     * Action ids for the child dialogs; closedCallBack uses them to decide how to read the
     * returned data.
     */
    private static final String ACTION_SETFILTER = "setfilter";

    private static final String ACTION_SETFILTER_TEXT = "setfiltertext";

    private static final String ACTION_SETFILTER_ENUMS = "setfilterenums";

    private static final String ACTION_SET_MATCH_VAR = "setmatchvariable";

    private static final String ACTION_SET_DATERANGE = "setdateRange";


    /**
     * 在主页新页签打开指标试计算页面
     */
    public static void openBy(
            AbstractFormPlugin plugin, Object pkValue, String useOrgId, String actionId) {
        // If the index cannot be built, validField has already shown the error and no form opens.
        if (validField(plugin.getView(), pkValue)) {
            ReportShowParameter fsp = new ReportShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsp.setFormId(FORMID);
            fsp.setCaption(ResManager.loadKDString("试计算", "FAFIndexTestRptPlugin_9", "macc-faf-formplugin", new Object[0]));
            // getUseOrg reads useOrgId back and parses it with Long.parseLong on a String cast, so
            // callers must pass the org id as a decimal string.
            fsp.setCustomParam(P_FASINDEX, pkValue);
            fsp.setCustomParam("useOrgId", useOrgId);
            // When the report closes, the calling plugin is notified under the given actionId.
            fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
            plugin.getView().showForm(fsp);
        }
    }


    /**
     * The index counts as valid when FAFIndexDynamicObject.create does not throw KDBizException;
     * any other exception propagates to the caller.
     */
    private static boolean validField(IFormView view, Object pkValue) {
        try {
            FAFIndexDynamicObject.create(pkValue);
            return true;
        } catch (KDBizException ex) {
            view.showErrorNotification(ex.getMessage());
            return false;
        }
    }

    @Override
    public void registerListener(EventObject evt) {
        this.addItemClickListeners(new String[]{"toolbarap"});

        BasedataEdit fasindex = (BasedataEdit) getControl(F_FASINDEX);
        // Limits the index F7 list to the use org given by the caller, or to the request org.
        fasindex.addBeforeF7SelectListener(event -> {
            ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
            parameter.setUseOrgId(getUseOrg());
        });

        // Makes the valuetext cell clickable; click() then opens the value picker.
        addClickListeners(new String[]{"valuetext"});
        BasedataEdit control = (BasedataEdit) this.getControl(F_E_DIMENSION);
        // The dimension F7 is cancelled when no index is chosen; getFasindex also shows a tip in
        // that case. Otherwise it lists only the index's dimensions not yet used in any row.
        // Example: the index has dimensions 1, 2 and 3 and a row already holds 2, so the list
        // shows 1 and 3.
        control.addBeforeF7SelectListener(event -> {
            DynamicObject dy = getFasindex();
            if (dy == null) {
                event.setCancel(true);
                return;
            }
            List<Object> pkIds = FAFIndexBusinessHelper.loadAllDimensionIds(dy.getPkValue());

            pkIds.removeAll(getDimensionSettingIds());
            event.getCustomQFilters().add(new QFilter("id", "in", pkIds));
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try {
            // A missing key or 0L means the page was opened without an index, and the form stays
            // blank.
            Object pkValue = this.getView().getFormShowParameter().getCustomParam(P_FASINDEX);
            if (pkValue != null && !pkValue.equals(0L)) {
                this.getModel().setValue(F_FASINDEX, pkValue);
                // The index field is locked because the dimension rows were built from it.
                this.getView().setEnable(Boolean.FALSE, new String[]{F_FASINDEX});
                initSetting(pkValue);
            }
        } catch (KDBizException ex) {
            // Business errors from building the index show as a tip; any other failure shows as an
            // error with the message put into the localized template.
            this.getView().showTipNotification(ex.getMessage());
        } catch (Exception ex) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("指标配置错误:%s。", "FAFIndexTestRptPlugin_0", "macc-faf-formplugin", new Object[0]),
                    ex.getMessage()));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        // Only the first change in the change set is read; its row index is used only for the
        // dimension branch.
        ChangeData changeData = e.getChangeSet()[0];
        if (F_E_VALUETEXT.equals(name)) {
            // When the shown text is cleared, the stored ids are cleared too, so a blank cell
            // never keeps old values.
            if (StringUtils.isEmpty(Objects.toString(changeData.getNewValue(), ""))) {
                int rowIndex = model.getEntryCurrentRowIndex(ENTRY_PARAMS);
                model.setValue(F_E_VALUEIDS, null, rowIndex);
            }
        } else if (F_FASINDEX.equals(name)) {
            // The primary key is read through "fasindex_id". initSetting discards every existing
            // row and rebuilds from the new index.
            initSetting(this.getModel().getValue("fasindex_id"));
        } else if (F_E_COMPARETYPE.equals(name)) {
            // 具体类型级联
            int rowIndex = model.getEntryCurrentRowIndex(ENTRY_PARAMS);
            // Each compare type stores values in its own format, so changing the type clears both
            // value columns of the row.
            model.setValue(F_E_VALUETEXT, null, rowIndex);
            model.setValue(F_E_VALUEIDS, null, rowIndex);
        } else if (F_E_DIMENSION.equals(name)) {
            // The row comes from the change data, not from the focused row, because rows are also
            // filled during initDimensionSetting.
            int rowIndex = changeData.getRowIndex();
            DynamicObject dimension = (DynamicObject) changeData.getNewValue();
            initDimensionSettingRow(dimension, rowIndex);
        }
    }

    /**
     * Date-type dimensions default to the between-and compare type; all other types, and a cleared
     * dimension, default to IN. Both value columns are then cleared.
     */
    private void initDimensionSettingRow(DynamicObject dimension, int rowIndex) {
        IDataModel model = getModel();
        if (dimension != null) {
            String dimensiontype = dimension.getString("dimensiontype");
            if (FAFDimensionTypeEnum.DATE.eqScene(dimensiontype)) {
                model.setValue(F_E_COMPARETYPE, FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.getCode(), rowIndex);
            } else {
                model.setValue(F_E_COMPARETYPE, FAFParamsCompareEnum.COMPARE_IN_0.getCode(), rowIndex);
            }
        } else {
            model.setValue(F_E_COMPARETYPE, FAFParamsCompareEnum.COMPARE_IN_0.getCode(), rowIndex);
        }

        model.setValue(F_E_VALUETEXT, null, rowIndex);
        model.setValue(F_E_VALUEIDS, null, rowIndex);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // Both toolbar operations act only after the operation succeeded. They use a fresh
        // ReportQueryParam, which verifyQuery fills from the form.
        if ("baritemapqing".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            openQingPage(new ReportQueryParam());
        } else if ("clearcache".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            clearCalculateCache(new ReportQueryParam());
        }
    }


    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        IDataModel model = this.getModel();
        if (F_E_VALUETEXT.equals(key)) {
            int rowIndex = model.getEntryCurrentRowIndex(ENTRY_PARAMS);
            //弹出维度值选择对话框 id,id,id;
            String valueids = (String) model.getValue(F_E_VALUEIDS, rowIndex);
            Object pkvalue = model.getValue(F_E_DIMENSION + "_id", rowIndex);
            // A 0L key counts as no dimension chosen, the same as null.
            if (pkvalue == null || pkvalue.equals(0L)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“维度”。", "FAFIndexTestRptPlugin_1", "macc-faf-formplugin", new Object[0]));
            } else {
                Object value = this.getModel().getValue(F_E_COMPARETYPE, rowIndex);
                // The row's compare type decides which dialog opens; any other compare type makes
                // the click do nothing.
                if (FAFParamsCompareEnum.COMPARE_IN_0.eq(value)) {
                    DynamicObject paDimension =
                            BusinessDataServiceHelper.loadSingleFromCache(pkvalue, "pa_dimension");
                    showFilterForm(paDimension, valueids);
                } else if (FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.eq(value)) {
                    doCompareTypeByBetweenAnd(pkvalue, valueids);
                } else if (FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(value)) {
                    doCompareTypeByMatching(pkvalue, valueids);
                }
            }
        }
    }

    /**
     * Matching variables are offered only when the row's dimension is the org dimension of the
     * index root. requireNonNull throws if no index is selected.
     */
    private void doCompareTypeByMatching(Object pkvalue, String valueids) {
        FAFIndexDynamicObject fobject = FAFIndexDynamicObject.create(Objects.requireNonNull(getFasindex()).getPkValue());
        FAFIndex root = fobject.getRoot();
        DynamicObject dimOrg = root.getDimensionOrg();
        if (dimOrg != null && pkvalue.equals(dimOrg.getPkValue())) {
            FAFDialogMatchVariablePlugin.openBy(this, valueids, ACTION_SET_MATCH_VAR);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无支持该类型维度的匹配变量。", "FAFIndexTestRptPlugin_2", "macc-faf-formplugin", new Object[0]));
        }
    }

    private void doCompareTypeByBetweenAnd(Object pkvalue, String valueids) {
        FAFDialogDateRangePlugin.openBy(this, valueids, ACTION_SET_DATERANGE);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // Every branch needs non-null return data, so a dialog closed without a result leaves the
        // row unchanged.
        if (ACTION_SETFILTER.equals(actionId) && e.getReturnData() != null) {
            ListSelectedRowCollection data = (ListSelectedRowCollection) e.getReturnData();
            if (data != null && !data.isEmpty()) {
                StringBuilder nameBuilder = new StringBuilder();
                StringBuilder idBuilder = new StringBuilder();
                // Builds comma lists with a trailing comma, which subSequence then removes.
                // Example: rows named A and B with keys 10 and 11 give text "A,B" and ids "10,11".
                // The non-empty check guarantees at least one character to drop.
                for (ListSelectedRow row : data) {
                    nameBuilder.append(row.getName()).append(',');
                    idBuilder.append(row.getPrimaryKeyValue()).append(',');
                }
                int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_PARAMS);
                IDataModel model = getModel();
                model.setValue(F_E_VALUETEXT, nameBuilder.subSequence(0, nameBuilder.length() - 1), rowIndex);
                model.setValue(F_E_VALUEIDS, idBuilder.subSequence(0, idBuilder.length() - 1), rowIndex);
            }
        } else if (ACTION_SETFILTER_TEXT.equals(actionId) && e.getReturnData() != null) {
            // Free text is stored both as the value and as the display text.
            String text = (String) e.getReturnData();
            int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_PARAMS);
            getModel().setValue(F_E_VALUEIDS, text, rowIndex);
            getModel().setValue(F_E_VALUETEXT, text, rowIndex);

        } else if (ACTION_SETFILTER_ENUMS.equals(actionId) && e.getReturnData() != null) {
            Object returnData = e.getReturnData();
            int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_PARAMS);
            // The enum dialog returns a map with "value" and "text"; a return of any other type is
            // ignored.
            if (returnData instanceof Map) {
                Map<String, String> map = FAFUtils.cast(returnData);
                getModel().setValue(F_E_VALUEIDS, map.get("value"), rowIndex);
                getModel().setValue(F_E_VALUETEXT, map.get("text"), rowIndex);
            }

        } else if (ACTION_SET_MATCH_VAR.equals(actionId) && e.getReturnData() != null) {
            // The variable code is stored as the value and the enum caption is shown.
            String systemvariable = (String) e.getReturnData();
            FAFSystemVariableEnum variableEnum = FAFSystemVariableEnum.getEnum(systemvariable);
            int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_PARAMS);
            getModel().setValue(F_E_VALUEIDS, systemvariable, rowIndex);
            getModel().setValue(F_E_VALUETEXT, variableEnum.getCaption(), rowIndex);
        } else if (ACTION_SET_DATERANGE.equals(actionId) && e.getReturnData() != null) {
            // The date range dialog returns a FAFDateRange; its range string is stored and its
            // display text is shown.
            FAFDateRange dateRange = (FAFDateRange) e.getReturnData();
            int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_PARAMS);

            getModel().setValue(F_E_VALUEIDS, dateRange.getDateRange(), rowIndex);
            getModel().setValue(F_E_VALUETEXT, dateRange.getShowText(), rowIndex);

        }
    }


    /**
     * Builds the same index the query would calculate, from the same custom parameters, and clears
     * its cached results. Nothing happens if verification fails.
     */
    private void clearCalculateCache(ReportQueryParam queryParam) {
        // 校验指标设置是否完整，避免给出不完整性的指标配置
        boolean verifyQuery = verifyQuery(queryParam);
        if (!verifyQuery) {
            return;
        }

        FAFIndex fasIndex = FAFIndexBusinessHelper.buildFasIndex(queryParam);
        FAFCalcCacheServiceHelper.clearCache(fasIndex);
    }


    private void openQingPage(ReportQueryParam queryParam) {
        // 校验指标设置是否完整，避免给出不完整性的指标配置
        boolean verifyQuery = verifyQuery(queryParam);
        if (!verifyQuery) {
            return;
        }

        // params maps dimension id to a value array, as assembled by fillDimensionSetting. The
        // index is calculated with these filters and the chosen comparison type.
        Map<String, Object> customParam = queryParam.getCustomParam();
        Map<Long, Object[]> params = FAFUtils.cast(customParam.get("params"));

        String comparisontype = (String) customParam.get("comparisontype");
        FAFIndex fasIndex = FAFIndexDynamicObject.create(customParam.get("pkValue")).calculate(params, comparisontype);

        // 没有统一的组织维度时，轻分析不支持
        DynamicObject dimensionOrg = fasIndex.getDimensionOrg();
        // Light analysis needs an org dimension that all analysis models in the calculation share.
        if (dimensionOrg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前指标参与计算的分析模型的必要维度\"组织\"不同,无法进入轻分析。", "FAFIndexTestRptPlugin_3", "macc-faf-formplugin", new Object[0]));
            return;
        }

        List<Map<String, Object>> matchs = FAFUtils.cast(customParam.get("matchs"));
        if (matchs != null) {
            // Removes the non-matching entries from the same list object held in customParam, so
            // only matching-variable entries reach the Qing page. Date between-and entries are
            // dropped here.
            matchs.removeIf(map -> !FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(map.getOrDefault("comparetype", "")));
        }

        // Clears the filter values of every dimension, except the period dimension when the index
        // needs comparison. It also records whether the org dimension is among the rows. Example:
        // with comparison on, {org:[1,2], period:[], product:[5]} becomes {org:[], period:[],
        // product:[]}, with period skipped and seletedOrg true. put on an existing key keeps the
        // key set, so iteration is not disturbed.
        Set<Long> dimensionIds = params.keySet();
        boolean seletedOrg = false;
        for (Long dimensionId : dimensionIds) {
            if (fasIndex.needComparison()) {
                DynamicObject period = fasIndex.getDimensionPeriod();
                if (dimensionId.equals(period.getPkValue())) {
                    continue;
                }
            }
            if (dimensionId.equals(dimensionOrg.getPkValue())) {
                seletedOrg = true;
            }

            params.put(dimensionId, new Object[]{});
        }
        // The org dimension must be one of the filter rows before the Qing page opens.
        if (!seletedOrg) {
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("进入轻分析要求维度设置添加\"%s\"维度。", "FAFIndexTestRptPlugin_4", "macc-faf-formplugin", new Object[0]), dimensionOrg.getString("name")));
            return;
        }
        customParam.put("params", params);

        // The Qing form gets the prepared query parameters and the selected index key.
        FormShowParameter parameter = FAFIndexQingDataProvider.buildFsp(queryParam, Objects.requireNonNull(getFasindex()).getPkValue());
        this.getView().showForm(parameter);

    }


    /**
     * Returns false when no index or no comparison type is chosen, or when fillDimensionSetting
     * rejects a row. comparisontype and pkValue are stored even when fill is false.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // 校验指标设置是否完整，避免给出不完整性的指标配置
        DynamicObject dy = getFasindex();
        if (dy == null) {
            return false;
        }

        String comparisontype = (String) getModel().getValue(F_COMPARISONTYPE);
        if (comparisontype == null) {
            return false;
        }

        Map<String, Object> customParam = queryParam.getCustomParam();
        // 组装维度参数集合
        boolean fill = fillDimensionSetting(customParam);
        customParam.put("comparisontype", comparisontype);
        customParam.put("pkValue", dy.getPkValue());

        // 是否分析过程数据
        Boolean includeProcess = (Boolean) getModel().getValue(F_INCLUDEPROCESS);
        // includeProcess is passed as "true" or "false" text.
        customParam.put(F_INCLUDEPROCESS, includeProcess.toString());
        return fill;
    }

    /**
     * Turns each row that has a dimension into a params entry, dimension id to a value array, kept
     * in row order. A later row with the same dimension overwrites the earlier one. IN rows get
     * their parsed ids. Date rows get an empty array plus a match entry holding the parsed range.
     * Matching rows get an empty array plus a match entry holding the single variable. Rows of
     * other compare types are skipped.
     */
    private boolean fillDimensionSetting(Map<String, Object> customParam) {
        DynamicObjectCollection entrys = getModel().getEntryEntity("entryentityparams");

        // 维度的相关设置
        Map<Long, Object[]> inMap = new LinkedHashMap<>(entrys.size());

        List<Map<String, Object>> matchs = new ArrayList<>(2);
        for (DynamicObject entry : entrys) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            if (dimension != null) {
                String compareType = entry.getString("comparetype");
                if (FAFParamsCompareEnum.COMPARE_IN_0.eq(compareType)) {
                    inMap.put(dimension.getLong("id"), parseFEvalueIds(entry));
                } else if (FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.eq(compareType)) {
                    inMap.put(dimension.getLong("id"), new String[]{});
                    //dimensionid, comparetype, variables
                    Map<String, Object> match = new HashMap<>(3);
                    match.put("dimensionid", dimension.getLong("id"));
                    match.put("comparetype", compareType);
                    match.put("variable", parseFEvalueIds(entry));
                    matchs.add(match);
                    inMap.put(dimension.getLong("id"), new String[]{});
                } else if (FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(compareType)) {
                    String matchvariable = entry.getString("valueids");
                    if (StringUtils.isNotEmpty(matchvariable)) {
                        inMap.put(dimension.getLong("id"), new String[]{});
                        //dimensionid, comparetype, variables
                        Map<String, Object> match = new HashMap<>(3);
                        match.put("dimensionid", dimension.getLong("id"));
                        match.put("comparetype", compareType);
                        match.put("variable", new Object[]{matchvariable});
                        matchs.add(match);
                    } else {
                        // An empty matching variable stops assembly, and neither params nor matchs
                        // is stored.
                        this.getView().showTipNotification(String.format(
                                ResManager.loadKDString("维度“%s”匹配变量的值不能为空。", "FAFIndexTestRptPlugin_5", "macc-faf-formplugin", new Object[0]),
                                dimension.getString("name")
                        ));
                        return false;
                    }
                }
            }
        }
        customParam.put("params", inMap);
        customParam.put("matchs", matchs);
        return true;
    }

    /**
     * Drops one leading comma and then splits on commas. Example: ",10,11" gives ["10","11"]. Null
     * or empty gives an empty array. String.split drops trailing empty pieces, so "10," gives
     * ["10"].
     */
    private Object[] parseFEvalueIds(DynamicObject entry) {
        String valueIds = entry.getString(F_E_VALUEIDS);
        String[] split;
        if (StringUtils.isNotEmpty(valueIds)) {
            if (valueIds.startsWith(",")) {
                valueIds = valueIds.substring(1);
            }
            split = valueIds.split(",");
        } else {
            split = new String[]{};
        }
        return split;
    }

    /**
     * Maps each comma-separated comparison code to its description and joins them with commas.
     * Empty pieces, for example from a doubled comma, are skipped.
     */
    private String getComparisontypeDesc(String comparisonTypes) {
        String[] split = comparisonTypes.split(",");
        return Stream.of(split).filter(StringUtils::isNotEmpty).map(s -> FAFComparisonEnum.getEnum(s).getDescription()).collect(Collectors.joining(","));
    }

    /**
     * Writes an operation log after each query, naming the index number and the chosen value
     * types, but only when an index is set.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);

        DynamicObject index = getFasindex();
        String comparisonTypes = (String) getModel().getValue(F_COMPARISONTYPE);
        if (index != null) {
            OpLogProxy.create(this.getView().getEntityId())
                    .setOpName("refresh", ResManager.loadKDString("指标试计算", "FAFIndexTestRptPlugin_6", "macc-faf-formplugin", new Object[0]))
                    .setOpDesc(new MultiLangEnumBridge("试计算成功：指标：%1$s，值类型：%2$s", "FAFIndexTestRptPlugin_7", "macc-faf-formplugin"),
                            new String[]{index.getString("number"), getComparisontypeDesc(comparisonTypes)})
                    .saveLog();
        }
    }

    /**
     * In decimal columns, or for any BigDecimal value, a null or zero value shows as "#DIV/0!".
     * Example: 0.00 compares equal to BigDecimal.ZERO, so it shows as "#DIV/0!".
     */
    public void packageData(PackageDataEvent e) {
        if (ReportColumn.class.isAssignableFrom(e.getSource().getClass())) {
            String fieldType = ((ReportColumn) e.getSource()).getFieldType();
            String key = ((ReportColumn) e.getSource()).getFieldKey();
            Object value = e.getRowData().get(key);
            if ("decimal".equals(fieldType) || value instanceof BigDecimal) {
                BigDecimal bigDecimalVal = (BigDecimal) value;
                if (value == null || BigDecimal.ZERO.compareTo(bigDecimalVal) == 0) {
                    e.setFormatValue("#DIV/0!");
                }
            }
        }
    }

    /**
     * Returns one raw dimension_id per row, covering every row including the one being edited.
     */
    private List<Object> getDimensionSettingIds() {
        DynamicObjectCollection entrys = getModel().getEntryEntity("entryentityparams");
        return entrys.stream().map(dynamicObject -> dynamicObject.get("dimension_id")).collect(Collectors.toList());
    }

    /**
     * Shows a tip when no index is chosen, so callers that get null only need to stop.
     */
    private DynamicObject getFasindex() {
        DynamicObject dy = (DynamicObject) this.getModel().getValue(F_FASINDEX);
        if (dy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“指标”。", "FAFIndexTestRptPlugin_8", "macc-faf-formplugin", new Object[0]));
            return null;
        }
        return dy;
    }

    /**
     * Rows are rebuilt first; the formula fields then read the index that has already been set.
     */
    private void initSetting(Object pkValue) {
        initDimensionSetting(pkValue);
        initFormulaInfo();
    }

    /**
     * 加载维度设置，获取相关的数据库缓存对象信息
     */
    private void initDimensionSetting(Object obj) {
        IReportView view = getView();
        IDataModel model = getModel();
        // All rows and the org field are cleared before rebuilding, so a null or 0L key leaves an
        // empty table.
        model.deleteEntryData(ENTRY_PARAMS);

        // 清空当前设置的信息
        this.getModel().setValue("necessityorg", null);

        if (obj != null && !obj.equals(0L)) {
            // 先构建指标：构建失败时不进入初始化状态
            FAFIndexDynamicObject fobject = FAFIndexDynamicObject.create(obj);
            // Model init mode wraps the row creation, so the values set here do not go through the
            // user-edit cascade in propertyChanged. updateView then refreshes the entry once at
            // the end.
            model.beginInit();

            FAFIndex root = fobject.getRoot();
            this.getModel().setValue("necessityorg", root.getDimensionOrg());
            this.getModel().setValue("necessityperiod", root.getDimensionPeriod());

            // One row is created for each dimension of the index root, with its default compare
            // type and empty values.
            List<DynamicObject> seletedDimensions = root.getDimensions();
            for (DynamicObject dimension : seletedDimensions) {
                int currentRow = model.createNewEntryRow(ENTRY_PARAMS);
                model.setValue(F_E_DIMENSION, dimension, currentRow);
                initDimensionSettingRow(dimension, currentRow);
            }
        }
        model.endInit();
        view.updateView(ENTRY_PARAMS);
    }

    private void initFormulaInfo() {
        DynamicObject index = getFasindex();
        // Only composite indexes show the formula, translated within the index's system. For other
        // categories both formula fields are hidden.
        if (index != null && FAFIndexCategoryEnum.COMPOSITE == FAFIndexCategoryEnum.getEnum(index.getString("category"))) {
            Long systemId = (Long) index.get("system_id");
            getModel().setValue("formulatranslation", FAFFormulaCalculationDataHelper.translateFormulaExpression(index.getString("indexformula"), systemId));
            getModel().setValue("formuladesc", index.getString("indexformuladesc"));
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"formulatranslation"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"formuladesc"});
        }

    }


    /**
     * Chooses the picker by dimension type. Database dimensions open a multi-select F7 on their
     * source entity, and assistant-data dimensions open one on the assistant data detail list,
     * each with the dimension's filter. Enum dimensions open a combo dialog with their items and
     * current selection. Other types open a text input. Any other type opens nothing.
     */
    public void showFilterForm(DynamicObject dimension, String valueids) {
        String dimensiontype = dimension.getString("dimensiontype");

        if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
            QFilter qFilter = FAFIndexBusinessHelper.getQFilterByDimension(dimension);
            DynamicObject baseData = dimension.getDynamicObject("dimensionsource");
            showF7FilterForm((String) baseData.getPkValue(), qFilter, valueids);
        } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
            showF7FilterForm("bos_assistantdata_detail", FAFIndexBusinessHelper.getQFilterByDimension(dimension), valueids);
        } else if (FAFDimensionTypeEnum.DENUMS.eqScene(dimensiontype)) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("items", FAFDimensionHelper.getValueMapItems(dimension));
            map.put("seleted", valueids);
            FAFInputComboFormPlugin.openBy(this, dimension.getString("name"), map, ACTION_SETFILTER_ENUMS);
        } else if (FAFDimensionTypeEnum.OTHER.eqScene(dimensiontype)) {
            FAFInputTextFormPlugin.openBy(this, dimension.getString("name"), ACTION_SETFILTER_TEXT);
        }
    }

    private void showF7FilterForm(String baseEntityId, QFilter qFilter, String pkIdsText) {
        // A multi-select F7 that preselects the current ids; its result returns through
        // ACTION_SETFILTER as a ListSelectedRowCollection.
        ListShowParameter lsp = BaseDataUtil.createF7ShowParameter(baseEntityId, true, pkIdsText);
        if (qFilter != null) {
            lsp.getListFilterParameter().getQFilters().add(qFilter);
        }
        lsp.setCloseCallBack(new CloseCallBack(this, ACTION_SETFILTER));
        this.getView().showForm(lsp);
    }


    /**
     * Without a caller-supplied useOrgId, the current request's org is used.
     */
    private long getUseOrg() {
        Object useOrgId = getView().getFormShowParameter().getCustomParams().get("useOrgId");
        if (useOrgId == null) {
            return RequestContext.get().getOrgId();
        } else {
            return Long.parseLong((String) useOrgId);
        }
    }
}
