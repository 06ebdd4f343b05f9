/*
 * Backs a data-check detail report. It takes a check condition passed in by the opening form,
 * filters the analysis model's data table by that condition plus the checked organization and
 * period, and shows the failing rows. It then writes the pass, tip or error outcome back to the
 * parent check report. beforeQuery turns the serialized condition into a QFilter and puts it, with
 * org, period and the report entry, into the query custom params; afterQuery reads them back to
 * count rows and update both the parent and this form's result card. processRowData caches the ids
 * of all displayed rows in the page cache under idDataSet, adjustment-bill generation and
 * mark-pass read selected rows back from that cache by grid index, and refresh drops it. Mark-pass
 * runs in two rounds: a confirmation first, then afterDoOperation updates the rows through an
 * AlgoX job and reruns the query.
 */
package kd.macc.faf.bservice.check;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.commonfield.LargeTextField;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.algox.XDbOutput;
import kd.macc.faf.bservice.BusinessDynamicFactory;
import kd.macc.faf.dataquery.dto.FAFDataQueryModelDTO;
import kd.macc.faf.dataquery.func.DataDetailMarkPassMapFunction;
import kd.macc.faf.enums.DataQueryTypeEnum;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.MeasureTypeEnum;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.helper.FAFAnasystemSettingHelper;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.CustomizedDynamicFormBuilderUtil;
import kd.macc.faf.util.CustomizedFormBuilderInfo;

/**
 * Report form plugin that also listens for hyperlink clicks in the report grid, so a clicked cell
 * opens a drill-down review form. Its handlers read the opening form's custom params, such as
 * modelId, systemId, checkorg, checkperiod and reportEntry, so the form must be shown with them.
 */
public class DataDetailFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /********************** 报表的过滤字段 *************************/
    // 分析体系
    public static final String ANA_SYSTEM = "anasystem";
    // 分析模型
    public static final String ANA_MODEL = "anamodel";
    // 核算期间
    public static final String BD_PERIOD = "bdperiod";
    // 核算组织
    public static final String ORG = "org";
    // 数据类型(汇总、明细)
    public static final String DATA_TYPE = "datatype";
    // 展开层次范围
    public static final String DETAIL_IDS = "detailids";

    /********************** 控件标识 *************************/
    // 提示及说明的按钮
    public static final String TIPS_INFO = "tipsinfo";
    // 数据检查结果
    public static final String TIPS = "tips";

    /**
     * Operation keys of toolbar buttons. DATA_ADJUST and MARK_PASS are dispatched in
     * beforeDoOperation, and all three, with TIPS_INFO and QING_ANALYSIS, are hidden on a pass and
     * shown for a tip or error.
     */
    public static final String EXPORT_EXCEL = "exportexcel";
    public static final String DATA_ADJUST = "dataadjust";
    public static final String MARK_PASS = "markpass";

    /**
     * Key of the label that shows how many adjustment bills exist for the current model,
     * organization, period and check condition; clicking it opens those bills in a list.
     */
    public static final String ADJUST_COUNT = "adjustcount";

    /**
     * Keys in the query custom params: beforeQuery writes RULE_CONDITION (the built QFilter),
     * REPORT_ENTRY and CONDITION_FIELD, and afterQuery reads them back along with PROMPT_MODE and
     * TIPS_TEXT, treating absent values as empty strings.
     */
    public static final String RULE_CONDITION = "rulecondition";
    public static final String REPORT_ENTRY = "reportentry";
    public static final String PROMPT_MODE = "promptmode";
    public static final String TIPS_TEXT = "tipstext";


    /**
     * Opens the report's data in a separate analysis form built from the current query parameters.
     */
    public static final String QING_ANALYSIS = "qinganalysis";

    /**
     * CONDITION_FIELD carries the field names of the check condition's filter rows; SELECT_ALL
     * toggles selection of the whole grid.
     */
    public static final String CONDITION_FIELD = "conditionfield";
    public static final String SELECT_ALL = "selectall";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes grid hyperlink clicks to hyperLinkClick, toolbar items to the operation handlers,
        // and clicks on the adjustment-count label to click.
        ReportList reportList = this.getView().getControl("reportlistap");
        reportList.addHyperClickListener(this);
        addItemClickListeners("toolbarap");
        addClickListeners(ADJUST_COUNT);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        IReportView view = this.getView();
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();

        // Every operation is cancelled while the model has no data table, because the entity used
        // by adjust, mark-pass and the query is built from that table number.
        if (!validateModelTable()) {
            args.setCancel(true);
            return;
        }

        switch (keyName) {
            case DATA_ADJUST:
                // Opens a new adjustment bill prefilled from the selected rows; the operation
                // itself is not cancelled.
                generateAdjustBills();
                break;
            case MARK_PASS:
                ReportList reportList = view.getControl("reportlistap");
                AbstractGrid.GridState entryState = reportList.getEntryState();
                int[] selectedRows = entryState.getSelectedRows();

                // With no selected rows and no select-all there is nothing to mark, so the
                // operation stops here.
                if (selectedRows.length == 0 && !entryState.isSelectAllRows()) {
                    view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DataDetailFormPlugin_2", "macc-faf-formplugin"));
                    args.setCancel(true);
                    return;
                }

                // First round: show a confirmation that carries this operation and cancel it. Only
                // an invocation whose sourceName parameter is MessageCallBackType is left
                // uncancelled, and the marking itself happens in afterDoOperation.
                if (!"MessageCallBackType".equals(operateInfo.getParameter().get("sourceName"))) {
                    operateInfo.getOption().removeVariable("ishasright");
                    this.getView().showConfirm(ResManager.loadKDString("标记通过后的数据在对应的校验条件执行时将视为通过，请确认是否继续。", "DataDetailFormPlugin_0", "macc-faf-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("contentChange", operateInfo));
                    args.setCancel(true);
                }
                break;
            case QING_ANALYSIS:
                // 先跳转到清个报表
                view.showForm(DataDetailQingDataProvider.buildFsp(this.getQueryParam()));
                break;
            case SELECT_ALL:
                ReportList reportListInfo = this.getView().getControl("reportlistap");
                // Toggles: a grid already fully selected is cleared, otherwise every row is
                // selected.
                if (reportListInfo.getEntryState().isSelectAllRows()) {
                    reportListInfo.clearSelection();
                } else {
                    reportListInfo.selectAllRows();
                }
                break;
            case "refresh":
                // Dropping the cached id set on refresh means no stale ids remain until
                // processRowData stores a new set from the reloaded rows.
                getPageCache().remove("idDataSet");
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (ADJUST_COUNT.equals(source.getKey())) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            ListShowParameter lsp = new ListShowParameter();

            lsp.setFormId("bos_list");
            lsp.setBillFormId("pa_dataadjust");
            lsp.setCaption(ResManager.loadKDString("调整单", "DataDetailFormPlugin_9", "macc-faf-formplugin"));
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Lists only adjustment bills for the same model, organization, period and check
            // condition, which is the same set counted on the label by setTextColorAndImage.
            lsp.setListFilterParameter(new ListFilterParameter(Collections.singletonList(new QFilter("id", "in", this.getAdjustIdsOfCurrentCondition())), null));
            lsp.setCustomParam("isDataCheck", "true");
            // These toString calls need systemId, modelId, checkperiod and checkorg in the opening
            // params; if any is missing, a NullPointerException is thrown.
            lsp.setCustomParam("analysissystem", formShowParameter.getCustomParam("systemId").toString());
            lsp.setCustomParam("analysismodel", formShowParameter.getCustomParam("modelId").toString());
            lsp.setCustomParam("period", formShowParameter.getCustomParam("checkperiod").toString());
            lsp.setCustomParam("createorg", formShowParameter.getCustomParam("checkorg").toString());

            this.getView().showForm(lsp);
            return;
        }
    }

    private void generateAdjustBills() {
        ReportList reportList = this.getControl("reportlistap");
        AbstractGrid.GridState entryState = reportList.getEntryState();
        // getToAdjustBills returns null both when no record could be loaded and after an error it
        // has already shown; in either case a tip follows here.
        Object[][] toAdjustBills = this.getToAdjustBills(entryState.getSelectedRows());

        if (toAdjustBills == null) {
            this.getView().showTipNotification(ResManager.loadKDString("不存在可以调整的数据。", "DataDetailFormPlugin_8", "macc-faf-formplugin"));
            return;
        }

        BillShowParameter billShowParameter = new BillShowParameter();

        billShowParameter.setFormId("pa_dataadjust");
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        billShowParameter.setCustomParam("customParamOrgId", formShowParameter.getCustomParam("checkorg").toString());
        billShowParameter.setCustomParam("customParamPeriodId", formShowParameter.getCustomParam("checkperiod").toString());
        billShowParameter.setCustomParam("customParamAnaSysId", formShowParameter.getCustomParam("systemId").toString());
        billShowParameter.setCustomParam("customParamAnaModelId", formShowParameter.getCustomParam("modelId").toString());
        // The check condition id ties the new bill to this condition, and
        // getAdjustIdsOfCurrentCondition later filters on it.
        billShowParameter.setCustomParam("checkconditionid", ((JSONObject) formShowParameter.getCustomParam("reportEntry")).getString("checkconditionid"));
        // entry_data is the row matrix from getToAdjustBills, one array per record, for the bill
        // to fill its entry.
        billShowParameter.setCustomParam("entry_data", toAdjustBills);

        this.getView().showForm(billShowParameter);
    }

    /**
     * Builds one row per selected data record for the adjustment bill. Ids come from the cached id
     * set and records are loaded from the model table. Each row is laid out as sequence,
     * before-adjustment label, dimensions, ordinary measures, an empty cell and the record id.
     * Returns null when no record loads, or on any exception after showing its message.
     */
    private Object[][] getToAdjustBills(int[] selectedRows) {
        try {
            CachedDataSet cacheDataSet = Algo.getCacheDataSet(this.getPageCache().get("idDataSet"));

            Object[] selectIds;
            if (ArrayUtils.isNotEmpty(selectedRows)) {
                // Reads one contiguous window of the cache from the first to the last selected
                // index, then picks each selected row by its offset from the first. For example,
                // selection {3, 5} reads getList(2, 3) and takes list.get(0) and list.get(2).
                // Indexes must be ascending, since the window length is last minus first plus one.
                List<Row> list = cacheDataSet.getList(selectedRows[0] - 1, selectedRows[selectedRows.length - 1] - selectedRows[0] + 1);
                List<Row> selectList = new ArrayList<>(selectedRows.length);
                for (int index : selectedRows) {
                    selectList.add(list.get(index - selectedRows[0]));
                }

                selectIds = selectList.stream().map(row -> row.getLong("id")).toArray();
            } else {
                // With no selected rows, takes at most the first 5000 cached ids.
                selectIds = cacheDataSet.getList(0, 5000).stream().map(row -> row.getLong("id")).toArray();
            }

            QFilter idFilter = new QFilter("id", "=", this.getView().getFormShowParameter().getCustomParams().get("modelId"));
            DynamicObject anaModel = QueryServiceHelper.queryOne("pa_analysismodel", "id,tablenumber", new QFilter[]{idFilter});

            // Records come back keyed by id; ids with no record are absent, and the output row
            // order follows the map's values.
            Map<Object, DynamicObject> rowDataMap = BusinessDataServiceHelper.loadFromCache(selectIds, AnalysisModelUtil.buildEntityNumber(anaModel.getString("tablenumber")));

            if (!CollectionUtils.isEmpty(rowDataMap)) {
                Map<String, DynamicObject[]> columnMap = FAFAnalysisModelHelper.queryDimensionAndMeasureById(anaModel.getLong("id"));
                DynamicObject[] dims = columnMap.get("dimensionmapentry");

                // Only ORDINARY measures are copied; other measure types are left out of the bill.
                DynamicObject[] meas = Arrays.stream(columnMap.get("measuremapentry")).filter(mea -> MeasureTypeEnum.ORDINARY == MeasureTypeEnum.getEnum(mea.getString("measuretype"))).toArray(DynamicObject[]::new);
                List<DynamicObject> rows = new ArrayList<>(rowDataMap.values());

                Object[][] data = new Object[rows.size()][];

                for (int i = 0; i < rows.size(); i++) {

                    // Width is dimensions + measures + 4. For example, 2 dimensions and 3 measures
                    // give 9 cells: 0 sequence, 1 label, 2-3 dimensions, 4-6 measures, 7 empty, 8
                    // record id.
                    data[i] = new Object[meas.length + dims.length + 2 + 2];

                    // Sequence numbers start at 1 and are stored as strings.
                    data[i][0] = String.valueOf(i + 1);
                    data[i][1] = ResManager.loadKDString("调整前", "DataDetailFormPlugin_11", "macc-faf-formplugin");

                    DynamicObject row = rows.get(i);

                    for (int dimIndex = 0; dimIndex < dims.length; dimIndex++) {
                        String dimNumber = dims[dimIndex].getString("number");
                        Object value = row.get(dimNumber);
                        // Base-data references are reduced to their id and dates to epoch
                        // milliseconds, so the bill receives plain values.
                        if (value instanceof DynamicObject) {
                            data[i][dimIndex + 2] = ((DynamicObject) value).get("id");
                        } else if (value instanceof Date) {
                            data[i][dimIndex + 2] = ((Date) value).getTime();
                        } else {
                            data[i][dimIndex + 2] = value;
                        }
                    }

                    for (int meaIndex = 0; meaIndex < meas.length; meaIndex++) {
                        String meaNumber = meas[meaIndex].getString("number");
                        data[i][meaIndex + dims.length + 2] = row.get(meaNumber);
                    }

                    // The cell before the id is left as an empty string, and the record id always
                    // takes the last cell.
                    data[i][meas.length + dims.length + 2] = "";
                    data[i][meas.length + dims.length + 3] = row.get("id");

                }
                return data;
            }
        } catch (Exception e) {
            getView().showErrorNotification(e.getMessage());
        }
        return null;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        IReportView view = this.getView();
        // Marks the chosen rows as passed for the current check condition, then refreshes the
        // report.
        if (MARK_PASS.equals(operate.getOperateKey())) {
            try {
                String cacheId = this.getPageCache().get("idDataSet");
                CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);

                ReportList reportList = view.getControl("reportlistap");
                AbstractGrid.GridState entryState = reportList.getEntryState();
                int[] selectedRows = entryState.getSelectedRows();

                List<Row> selectList = new ArrayList<>(selectedRows.length);

                // Select-all takes every cached id, not only the visible page, because the cache
                // holds all report rows.
                if (entryState.isSelectAllRows()) {
                    int rowCount = cacheDataSet.getRowCount();

                    selectList = cacheDataSet.getList(0, rowCount);
                } else if (selectedRows.length > 0) {
                    // Same window-and-offset selection as in getToAdjustBills, reading from the
                    // same idDataSet cache.
                    List<Row> list = cacheDataSet.getList(selectedRows[0] - 1, selectedRows[selectedRows.length - 1] - selectedRows[0] + 1);

                    for (int index : selectedRows) {
                        selectList.add(list.get(index - selectedRows[0]));
                    }
                }

                List<Long> dataIds = selectList.stream().map(v -> v.getLong("id")).collect(Collectors.toList());

                Map<String, Object> rspParams = view.getFormShowParameter().getCustomParams();
                DynamicObject anaModel = FAFAnalysisModelHelper.loadAnalysisModel(rspParams.get("modelId"));
                // validateModelTable is checked again here and shows its tip itself when the table
                // is missing.
                if (validateModelTable()) {
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(AnalysisModelUtil.buildEntityNumber(anaModel.getString("tablenumber")));
                    JSONObject reportEntry = (JSONObject) rspParams.get("reportEntry");
                    // markPass blocks until the AlgoX job finishes. On success, the refresh
                    // operation reruns the query so the marked rows and counts update.
                    boolean markPass = this.markPass(dataIds, reportEntry.getLong("checkconditionid"), dataEntityType.getName(), anaModel.getString("tablename"));
                    if (markPass) {
                        view.invokeOperation("refresh");
                        view.showSuccessNotification(ResManager.loadKDString("标记成功。", "DataDetailFormPlugin_1", "macc-faf-formplugin"));
                    } else {
                        view.showErrorNotification(ResManager.loadKDString("标记失败。", "DataDetailFormPlugin_6", "macc-faf-formplugin"));
                    }
                }

            } catch (Exception e) {
                // Any exception, including an interrupted wait inside markPass, is shown as an
                // error notification.
                view.showErrorNotification(e.getMessage());
            }

            return;
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

        // Without a table, the query params are left as they are and no condition is applied.
        if (!validateModelTable()) {
            return;
        }
        IReportView view = this.getView();
        IDataModel model = this.getModel();
        FormShowParameter rsp = view.getFormShowParameter();
        Map<String, Object> rspParams = rsp.getCustomParams();
        Map<String, Object> customParam = queryParam.getCustomParam();
        // 检查条件
        JSONObject reportEntry = (JSONObject) rspParams.get("reportEntry");

        // 加载模型数据表
        DynamicObject anaModel = FAFAnalysisModelHelper.loadAnalysisModel(rspParams.get("modelId"));
        String tableNumber = anaModel.getString("tablenumber");
        String entityNumber = AnalysisModelUtil.buildEntityNumber(tableNumber);
        rspParams.put("entityNumber", entityNumber);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);

        //  对校验条件进行反序列化
        String checkConditionTag = reportEntry.getString("checkcondition_tag") == null ? "" : reportEntry.getString("checkcondition_tag");

        Map<String, Object> ruleMap = null;
        try {
            // Failure only shows a tip; ruleMap stays null, and the check below then skips all
            // further setup.
            ruleMap = SerializationUtils.fromJsonString(checkConditionTag, Map.class);
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("校验条件反序列化失败。", "DataDetailFormPlugin_10", "macc-faf-formplugin"));
        }

        // The parsed map must itself carry a non-empty checkcondition_tag holding the serialized
        // FilterCondition. Without it, the query runs with no rule, org or period params.
        if (ruleMap == null || ruleMap.get("checkcondition_tag") == null || StringUtils.isEmpty(ruleMap.get("checkcondition_tag").toString())) {
            return;
        }

        // All rule-map keys are copied into the query params, so keys such as promptmode and
        // tipstext reach afterQuery if the map has them.
        customParam.putAll(ruleMap);

        FilterCondition filterCondition = SerializationUtils.fromJsonString(ruleMap.get("checkcondition_tag").toString(), FilterCondition.class);
        // Builds the QFilter against the model's data entity, so field names in the condition must
        // exist on that entity.
        FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition, true);
        filterBuilder.buildFilter(false);
        QFilter qFilter = filterBuilder.getQFilter();

        List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
        // Collects the field name of each filter row, in row order, stored below under
        // CONDITION_FIELD.
        List<String> conditionField = new ArrayList<>(filterRow.size());
        for (SimpleFilterRow simpleFilterRow : filterRow) {
            conditionField.add(simpleFilterRow.getFieldName());
        }

        Object orgId = rspParams.get("checkorg");
        Object checkPeriodId = rspParams.get("checkperiod");
        customParam.put("org", orgId);
        customParam.put("bdperiod", checkPeriodId);
        customParam.put("rulecondition", qFilter);
        customParam.put("reportentry", reportEntry);
        customParam.put("conditionfield", conditionField);

        FilterInfo filterInfo = queryParam.getFilter();
        // Filter items are filled only while the filter is empty, so the first query seeds them
        // from the opening params and later queries keep what is there. The anamodel item set here
        // is what hyperLinkClick reads.
        if (filterInfo.getFilterItems() == null || filterInfo.getFilterItems().isEmpty()) {

            filterInfo.addFilterItem(ANA_SYSTEM, FAFAnasystemSettingHelper.getAnasystemSettingById(rspParams.get("systemId")), "67");
            filterInfo.addFilterItem(ANA_MODEL, anaModel, "67");

            filterInfo.addFilterItem(ORG, orgId, "67");
            filterInfo.addFilterItem(BD_PERIOD, BusinessDataServiceHelper.loadSingle(checkPeriodId, "bd_period"), "67");
            filterInfo.addFilterItem(DATA_TYPE, DataQueryTypeEnum.SUMMARY.getCode(), "67");
            filterInfo.addFilterItem(DETAIL_IDS, "", "67");
        }

        // 同步主要的字段到界面
        model.setValue("verifyorg", orgId);
        // These header fields, with verifyorg above, are rewritten on every query that passes the
        // table and rule checks.
        model.setValue("verifyperiod", checkPeriodId);
        model.setValue("datacheckrule", rspParams.get("checkruleId"));
        model.setValue("reportnumber", rspParams.get("billno"));
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);

        Map<String, Object> customParam = queryParam.getCustomParam();
        int rowCount = 0;

        List<QFilter> filters = new ArrayList<>(10);
        FAFDataQueryModelDTO dataQueryModelDTO = FAFDataQueryModelDTO.buildOf(queryParam);
        // The model's required organization and period dimensions give the column names that the
        // org and bdperiod params are matched against.
        String dimensionNumberOfOrg = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.ORG).getString("number");
        String dimensionNumberOfPeriod = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.PERIOD).getString("number");

        // 填充核算组织和核算期间
        for (Map.Entry<String, Object> entry : queryParam.getCustomParam().entrySet()) {
            // Filters come only from the org and bdperiod keys, which beforeQuery sets; all other
            // keys are ignored.
            if (ORG.equals(entry.getKey())) {
                filters.add(new QFilter(dimensionNumberOfOrg, "=", entry.getValue()));
            } else if (BD_PERIOD.equals(entry.getKey())) {
                filters.add(new QFilter(dimensionNumberOfPeriod, "=", entry.getValue()));
            }
        }

        // 检查条件
        if (customParam.get("rulecondition") != null) {
            filters.add((QFilter) customParam.get("rulecondition"));
        }

        // 查询(添加标记通过列：根据标记通过注册字段确定。)
        // 当前实体是否存在标记通过字段，不存在则直接查询总数
        ORM orm = ORM.create();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(dataQueryModelDTO.getQueryTableEntityNumber());

        String queryFieldsInfo = "id";
        // When the entity has a _markpass field, the filtered rows are passed through
        // DataDetailReportListDataPlugin with the check condition id, and the rows it returns are
        // counted. Otherwise, a plain count of the filtered table is used.
        if (dataEntityType.getAllFields().get("_markpass") != null) {
            queryFieldsInfo = queryFieldsInfo + ',' + "_markpass_tag";
            DataSet dataSet = orm.queryDataSet("kd.macc.faf.bservice.check.DataDetailFormPlugin", dataQueryModelDTO.getQueryTableEntityNumber(),
                    queryFieldsInfo, filters.toArray(new QFilter[0]), null);

            JSONObject reportEntry = (JSONObject) customParam.get("reportentry");

            DataDetailReportListDataPlugin dataDetailReportListDataPlugin = new DataDetailReportListDataPlugin();
            DataSet ans = dataDetailReportListDataPlugin.processReportQueryDataSetForDisplay(dataSet, reportEntry.getLong("checkconditionid"));
            rowCount = ans.count("id", false);

            // The processed set is closed once its count is taken.
            ans.close();

        } else {
            rowCount = orm.count("afterQuery.count", dataQueryModelDTO.getQueryTableEntityNumber(), filters.toArray(new QFilter[0]));
        }

        // reportEntry must be present when a parent view exists; otherwise the getLong calls below
        // throw.
        JSONObject reportEntry = (JSONObject) customParam.get(REPORT_ENTRY);

        String promptMode = customParam.get(PROMPT_MODE) == null ? "" : customParam.get(PROMPT_MODE).toString();
        String tipsText = customParam.get(TIPS_TEXT) == null ? "" : customParam.get(TIPS_TEXT).toString();

        // 处理和界面交互
        if (this.getView().getParentView() != null) {
            // Only when this form was opened from a parent view: the parent's check report row for
            // this entry is updated and saved.
            DataCheckReport checkReport = BusinessDynamicFactory.createDataCheckReport(this.getView().getParentView().getModel().getDataEntity(true));
            // Zero failing rows records a pass with an empty tip, whatever the prompt mode.
            // Otherwise the rule's prompt mode and tip text are saved; for example, 3 rows with
            // mode TIP save TIP and show 3 as the not-passed count.
            if (rowCount == 0) {
                checkReport.updateRowAndSave(reportEntry.getLong("id"), DataCheckResultEnum.PASS.getCode(), "");
                // 界面展示部分的处理
                setTextColorAndImage(DataCheckResultEnum.PASS.getCode(), "", rowCount);
            } else {
                checkReport.updateRowAndSave(reportEntry.getLong("id"), promptMode, tipsText);
                // 界面展示部分的处理
                setTextColorAndImage(promptMode, tipsText, rowCount);
            }

            IFormView parentView = this.getView().getParentView();
            // The parent is refreshed and this view sends its pending actions to it, because the
            // parent is a separate view from the one running this query.
            parentView.updateView();
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * 根据数据稽核结果改变界面显示信息
     *
     * @param status         结果
     * @param tipsInfo       提示及说明
     * @param notPassCount   未通过数据条数
     */
    public void setTextColorAndImage(String status, String tipsInfo, int notPassCount) {
        Map<String, Object> data = new HashMap<>();
        Map<String, Object> backImageData = new HashMap<>();
        Map<String, Object> ctrlColor = new HashMap<>(); // 字体颜色
        IDataModel model = this.getModel();
        IReportView view = this.getView();
        Label label = view.getControl(TIPS);
        DataCheckResultEnum resultEnum = DataCheckResultEnum.getEnum(status);

        // status must map to a DataCheckResultEnum; if getEnum yields null, requireNonNull throws
        // before any control is touched.
        switch (Objects.requireNonNull(resultEnum)) {
            case PASS:
                data.put("imageKey", "/images/pc/emotion/lcfwy_cg_168_96.png");
                backImageData.put("bgik", "/kingdee/fias/images/cardbackground/faf_card_green.png");
                ctrlColor.put("fc", resultEnum.getForeColor());
                label.setText(ResManager.loadKDString("通过", "DataDetailFormPlugin_3", "macc-faf-formplugin"));
                // A pass hides the action and tips buttons, since there are no failing rows to
                // adjust, mark or analyse.
                view.setVisible(Boolean.FALSE, new String[]{EXPORT_EXCEL, DATA_ADJUST, MARK_PASS, TIPS_INFO, QING_ANALYSIS});
                break;
            case TIP:
                data.put("imageKey", "/images/pc/emotion/pt_tyyj_168_96.png");
                backImageData.put("bgik", "/kingdee/fias/images/cardbackground/faf_card_yellow.png");
                ctrlColor.put("fc", resultEnum.getForeColor());
                label.setText(ResManager.loadKDString("提示", "DataDetailFormPlugin_4", "macc-faf-formplugin"));
                view.setVisible(Boolean.TRUE, new String[]{EXPORT_EXCEL, DATA_ADJUST, MARK_PASS, TIPS_INFO, QING_ANALYSIS});
                break;
            case ERRO:
                data.put("imageKey", "/images/pc/emotion/lcfwy_yc_168_96.png");
                backImageData.put("bgik", "/kingdee/fias/images/cardbackground/faf_card_red.png");
                ctrlColor.put("fc", resultEnum.getForeColor());
                label.setText(ResManager.loadKDString("错误", "DataDetailFormPlugin_5", "macc-faf-formplugin"));
                view.setVisible(Boolean.TRUE, new String[]{EXPORT_EXCEL, DATA_ADJUST, MARK_PASS, TIPS_INFO, QING_ANALYSIS});
                break;
            default:
        }
        // The three maps are sent even when empty, and the same font-colour map is applied to both
        // the count and the result label.
        view.updateControlMetadata("imageap", data);
        view.updateControlMetadata("nopasspanelap", backImageData);
        // 设置字体颜色
        view.updateControlMetadata("nopasscount", ctrlColor);
        view.updateControlMetadata(TIPS, ctrlColor);

        // 更新值
        model.setValue("tipsinfo", tipsInfo);
        // nopasscount holds the number of failing rows counted in afterQuery; tipsinfo gets the
        // tip text, which is empty on a pass.
        model.setValue("nopasscount", notPassCount);

        Label adjustCount = this.getControl(ADJUST_COUNT);

        // The adjustment count is requeried on every call, so it includes bills created since the
        // last query.
        adjustCount.setText(this.getAdjustIdsOfCurrentCondition().size() + "");

        // The advanced condition panel is shown only when some rows fail.
        view.setVisible(notPassCount == 0 ? Boolean.FALSE : Boolean.TRUE, new String[]{"advconap"});
    }

    private List<Object> getAdjustIdsOfCurrentCondition() {
        // Returns the ids of adjustment bills matching this report's model, organization, period
        // and check condition. It never returns null: an empty or null result becomes an empty
        // list.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        QFilter modelFilter = new QFilter("analysismodel", "=", formShowParameter.getCustomParam("modelId"));
        QFilter orgFilter = new QFilter("createorg", "=", formShowParameter.getCustomParam("checkorg"));
        QFilter periodFilter = new QFilter("period", "=", formShowParameter.getCustomParam("checkperiod"));
        QFilter conditionFilter = new QFilter("checkconditionid", "=", ((JSONObject) formShowParameter.getCustomParam("reportEntry")).getLong("checkconditionid"));

        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("pa_dataadjust", new QFilter[]{modelFilter, orgFilter, periodFilter, conditionFilter}, null, -1);

        return !CollectionUtils.isEmpty(primaryKeys) ? primaryKeys : new ArrayList<>(1);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        if (!validateModelTable()) {
            return;
        }
        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pa_data_review");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 传递过滤参数
        formShowParameter.setCustomParam("modelId", ((DynamicObject) getQueryParam().getFilter().getFilterItem("anamodel").getValue()).getLong("id"));
        formShowParameter.setCustomParam("summaryId", rowData.getLong("id"));
        formShowParameter.setCustomParam("measureNumber", fieldName);
        this.getView().showForm(formShowParameter);
    }

    private boolean validateModelTable() {
        // Loads the model on each call and returns false with a tip when it has no table number.
        // Callers use it as a gate before touching the model table.
        Map<String, Object> rspParams = this.getView().getFormShowParameter().getCustomParams();
        DynamicObject anaModel = FAFAnalysisModelHelper.loadAnalysisModel(rspParams.get("modelId"));
        String tableNumber = anaModel.getString("tablenumber");
        if (StringUtils.isEmpty(tableNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("该模型还没有数据表，请先建表。", "DataDetailFormPlugin_12", "macc-faf-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 将数据进行标记通过
     *
     * @param dataIds 模型（表）数据ID集合
     * @return 成功，true否则false
     */
    public boolean markPass(List<Long> dataIds, Long checkConditionId, String entityNumber, String tableName) throws InterruptedException {
        // A one-element array lets the callback hand its result back to this method, since the
        // anonymous class cannot assign a local variable.
        boolean[] execute = new boolean[1];
        // 先判断标记通过字段是否存在
        boolean existField = CustomizedDynamicFormBuilderUtil.judgeExistField(entityNumber, "_markpass");
        if (!existField) {
            CustomizedFormBuilderInfo builderInfo = CustomizedDynamicFormBuilderUtil.createCustomizedFormBuilderInfo(entityNumber, tableName, "2UK0B8T0A=WJ", "BaseFormModel");
            builderInfo.addField(LargeTextField.class, "_markpass", "_markpass", null);

            CustomizedDynamicFormBuilderUtil.checkDesignerDataSaveResult(builderInfo, CustomizedDynamicFormBuilderUtil.SaveEntityPage(builderInfo, Boolean.FALSE), true);
        }

        JobSession session = AlgoX.createSession("FAF.DataDetailFormPlugin_MarkPass" + entityNumber, ResManager.loadKDString("标记通过操作。", "DataDetailFormPlugin_7", "macc-faf-formplugin"));

        // 只需要修改id, _markpass_tag
        OrmInput ormInput = new OrmInput("DataDetailFormPlugin.updateMarkPass", entityNumber, "_markpass_tag, id ", new QFilter[]{new QFilter("id", "in", dataIds)});
        // Reads only id and _markpass_tag for the given ids, and each row is mapped by
        // DataDetailMarkPassMapFunction with checkConditionId.
        DataSetX dataSetX = session.fromInput(ormInput);

        DataSetX outPutDs = dataSetX.map(new DataDetailMarkPassMapFunction(dataSetX.getRowMeta(), checkConditionId));

        // The update targets the physical table t_ plus the entity number, setting column
        // f_markpass_tag by fid. For example, entity abc gives update t_abc set f_markpass_tag = ?
        // where fid = ?.
        String updateSql = "update t_" + entityNumber + " set f" + "_markpass_tag" + " = ? where fid = ?";

        CountDownLatch latch = new CountDownLatch(1);
        Output updateOutput = new XDbOutput("fias", updateSql, outPutDs.getRowMeta());
        outPutDs.output(updateOutput);
        // Commits asynchronously with a one-hour limit. The latch makes this call wait for either
        // callback, so execute[0] is set before it is read.
        session.asyncCommit(1, TimeUnit.HOURS, new AlgoXCallBack() {
            @Override
            public void onFinished() {
                execute[0] = true;
                latch.countDown();
            }

            @Override
            public void onFailed(Exception e) {
                execute[0] = false;
                latch.countDown();
            }
        });
        // await has no timeout of its own; if the thread is interrupted it throws
        // InterruptedException to the caller.
        latch.await();
        return execute[0];
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        // 排序与过滤开启
        for (SortAndFilterEvent event : allColumns) {
            event.setSort(true);
            event.setFilter(true);
        }
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        // Empty pages leave any existing cached id set untouched.
        if (rowData == null || rowData.isEmpty()) {
            return;
        }

        // 缓存报表当前全部结果（当前排序）的id，不只是当前页
        IReportListModel reportModel = ((ReportList) this.getControl("reportlistap")).getReportModel();
        // Reads every row held by the report model in its current sort order, not just this page,
        // so grid row indexes map onto cache positions.
        DynamicObjectCollection allRows = reportModel.getRowData(0, reportModel.getRowCount());
        List<Object[]> dataIds = new ArrayList<>(allRows.size());
        for (DynamicObject rowDatum : allRows) {
            dataIds.add(new Object[]{rowDatum.getLong("id")});
        }

        Algo algo = Algo.create("DataDetailFormPlugin");
        // Builds a single LongType id column. The DataSet is closed by try-with-resources after
        // being cached, and only its cache id is kept under idDataSet, where getToAdjustBills and
        // afterDoOperation read it.
        try (DataSet dataSet = algo.createDataSet(dataIds.iterator(), new RowMeta(new Field[]{new Field("id", DataType.LongType)}))) {

            CachedDataSet cache = dataSet.cache(CacheHint.getDefault());
            this.getPageCache().put("idDataSet", cache.getCacheId());
        }
    }

}
