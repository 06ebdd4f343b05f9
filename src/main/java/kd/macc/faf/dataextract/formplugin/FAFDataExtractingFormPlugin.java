/*
 * Drives a data-fetch form. The user picks an analysis system, an analysis model, organizations
 * and a time range, then starts a fetch and follows it until it finishes. Choosing a model looks
 * up the model's required time dimension and sets the time type, which decides whether the date
 * range, the account period or the analysis period field is shown and required. The fetch button
 * builds a DataExtractingDTO from the form and hands it to SyncDataExecutor. The returned request
 * id goes into the page cache, and progress-bar ticks poll a shared cache entry under that id to
 * update the status text. Once a run ends, the user can open a data review for the same
 * organizations, model and period. The form does not open when the license check reports no
 * license.
 */
package kd.macc.faf.dataextract.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.ErrorCode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.datareview.FAFDataReview2Plugin;
import kd.macc.faf.datasync.SyncDataExecutor;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.helper.OrgHelper;
import kd.macc.faf.management.enums.TaskExecTypeEnum;
import kd.macc.faf.util.DateUtil;
import kd.macc.faf.util.DimensionDyUtil;
import kd.macc.faf.util.IDataDateUtil;
import kd.macc.faf.util.LicenseUtil;

/**
 * 数据获取界面插件类
 */
public class FAFDataExtractingFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener,
        ProgresssListener {

    private static final Log logger = LogFactory.getLog(FAFDataExtractingFormPlugin.class);

    /**
     * Image put back once a run has finished, either in summary-success or in the prefixed success
     * or error state.
     */
    private static final String staticUrl = "/images/pc/other/zncw_cwgx_200_200.png";
    /**
     * Animated image shown while a run is in progress; changeViewToInitialStart switches to it.
     */
    private static final String gifUrl = "/icons/pc/other/zncw_sjtb_214_214.gif";

    /**
     * Panel made visible when a run starts; init and the close button hide it again.
     */
    private static final String FILTER_FLEXPANEL = "filter_flexpanel";
    private static final String COMPLETEFLEXPANEL = "completeflexpanel";
    private static final String BUTTON_CLOSE = "close";
    private static final String BUTTON_VIEWDATA = "viewdata";
    /**
     * Parameter-entry panel; hidden while a run is in progress and shown again by the close
     * button.
     */
    private static final String PARAMETERFLEX = "parameterflex";

    /**
     * Property on each row of the multi-select org collection that holds the selected
     * organization's id.
     */
    private static final String FBASEDATAID_ID = "fbasedataid_id";

    /**
     * Holds a TimeTypeEnum code; setTimeFieldAttr and buildDataExtractingDTO both branch on it.
     */
    private static final String KEY_TIME_TYPE = "timetype";
    private static final String KEY_DATE_RANGE = "daterange";
    /**
     * Entity name of the period source ("bd_period" or "pa_analysisperiod"), which picks the
     * account period field or the analysis period field.
     */
    private static final String KEY_PERIOD_BASEDATA = "periodbasedata";
    private static final String KEY_ACCOUNT_PERIOD = "accountperiod";
    private static final String KEY_ANALYSIS_PERIOD = "analysisperiod";
    /**
     * Start and end of the date range; read only when the time type is DATE.
     */
    private static final String KEY_START_DATE = "range_startdate";
    private static final String KEY_END_DATE = "range_enddate";

    /**
     * Cache shared beyond this form; the fetch reports its status here under "FAF|" plus the
     * request id, and onProgress and getShowViewTips read it.
     */
    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after data binding so that field visibility reflects the bound time type; it also
        // resets the result panels to hidden.
        init();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("close", "cancel", "viewdata");// 注册单据页面控件点击事件

        // The system, model, org and period lookups all go to beforeF7Select, which branches on
        // the control key.
        BasedataEdit anaSystem = this.getControl("analysis_system");// 分析体系按钮事件绑定
        anaSystem.addBeforeF7SelectListener(this);

        BasedataEdit analysisModel = this.getControl("analysismodel");// 分析模型按钮事件绑定
        analysisModel.addBeforeF7SelectListener(this);

        BasedataEdit org = this.getControl("org");// 分析对象按钮事件绑定
        org.addBeforeF7SelectListener(this);

        // Each tick of this bar calls onProgress, which is how the form polls the cache for the
        // state of the fetch.
        ProgressBar bar = this.getControl("progressbarap");
        bar.addProgressListener(this);

        // 期间控件备选事件注册
        final BasedataEdit accountPeriod = this.getControl("accountperiod");
        // Guarded so that registration is skipped if no control is returned for the key.
        if (accountPeriod != null) {
            accountPeriod.addBeforeF7SelectListener(this);
        }
        // 分析期间控件备选事件注册
        final BasedataEdit analysisPeriod = this.getControl("analysisperiod");
        if (analysisPeriod != null) {
            analysisPeriod.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        switch (key) {
            // Returns the form to parameter entry and clears the status, execution and count
            // fields left by the last run.
            case BUTTON_CLOSE:
                this.getView().setVisible(Boolean.TRUE, PARAMETERFLEX);
                this.getView().setVisible(Boolean.FALSE, FILTER_FLEXPANEL, COMPLETEFLEXPANEL);
                model.setValue("statusinfo", "");
                model.setValue("executioninfo", "");
                model.setValue("successcout", "");
                model.setValue("failcount", "");
                break;
            case BUTTON_VIEWDATA:
                // 查看数据
                this.openPADataReview();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataModel model = this.getModel();
        ListShowParameter param;
        ListFilterParameter listFilterParameter =
                ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        switch (key) {
            case "analysismodel":
                // 分析体系未录入无法选择分析模型，给出提示
                Long anaSystemId = (Long) model.getValue("analysis_system_id");
                // Both null and 0 mean that no analysis system is chosen.
                if (anaSystemId == null || anaSystemId == 0L) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先录入“分析体系”。", "FAFDataExtractingFormPlugin_1", "macc-faf-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // 模型数据过滤
                final List<QFilter> qFilterList = new ArrayList<>(1);
                QFilter filter = new QFilter("analysis_system", "=", anaSystemId);
                // 表格编号不为空的分析模型可以执行取数
                filter.and(new QFilter("tablenumber", "!=", " "));
                qFilterList.add(filter);

                param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // Replaces the whole filter parameter for this lookup rather than adding to the
                // existing listFilterParameter.
                param.setListFilterParameter(new ListFilterParameter(qFilterList, "createtime desc"));
                break;
            case "org":
                // Organizations can only be picked once both system and model are set; validate
                // shows the matching tip.
                if (!this.validate()) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // 按当前用户有权限的组织过滤
                final OrgHelper.PermOrgResult permOrgResult =
                        OrgHelper.getPermOrgSet("pa_dataextracting",
                                this.getView().getFormShowParameter().getAppId());
                // A user with permission on all organizations gets no id filter, so every
                // organization is listed.
                if (!permOrgResult.hasAllOrgPerm()) {
                    final QFilter orgIdFilter = new QFilter("id", "in", permOrgResult.getPermOrgs());
                    listFilterParameter.setFilter(orgIdFilter);
                }
                break;
            case "accountperiod":
                if (!this.validate()) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // 取分析模型必填时间维度
                final Long modelId = (Long) this.getModel().getValue("analysismodel_id");
                // The required time dimension of the chosen model drives the period filter;
                // validate has already made sure a model is chosen.
                final DynamicObject timeDimension =
                        FAFAnalysisModelHelper.queryModelNecessityTimeDimension(modelId);
                // The group of the time dimension is used as the period type, so only periods of
                // that type can be picked.
                final Long periodType = timeDimension.getLong("dimension_entry.dimension.group");
                // 按照分析模型绑定的期间基础资料相应的期间类型过滤系统期间
                final QFilter periodTypeFilter = new QFilter("periodtype", "=", periodType);
                listFilterParameter.setFilter(periodTypeFilter);
                break;
            // The analysis period lookup opens without any extra filter.
            case "analysisperiod":
                break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        // 分析体系发生了变化
        if (StringUtils.equals("analysis_system", key)) {
            // A new system clears the chosen model, because models are filtered by system.
            model.setValue("analysismodel", null);
            model.setValue(KEY_TIME_TYPE, TimeTypeEnum.PERIOD.getCode());
        }
        if (StringUtils.equals("analysismodel", key)) {
            final Long modelId = (Long) this.getModel().getValue("analysismodel_id");
            // With no model chosen, the form falls back to account periods, so the account period
            // field is the one shown.
            if (modelId == null || modelId == 0L) {
                model.setValue(KEY_TIME_TYPE, TimeTypeEnum.PERIOD.getCode());
                model.setValue(KEY_PERIOD_BASEDATA, "bd_period");
                setTimeFieldAttr();
                return;
            }
            final DynamicObject timeDimension =
                    FAFAnalysisModelHelper.queryModelNecessityTimeDimension(modelId);
            String dimType = timeDimension.getString("dimension_entry.dimension.dimensiontype");
            String dimBaseData = timeDimension.getString("dimension_entry.dimension.dimensionsource");
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimType);
            // A dimension type with no matching enum value is treated as OTHER.
            if (dimensionTypeEnum == null) {
                model.setValue(KEY_TIME_TYPE, TimeTypeEnum.OTHER.getCode());
                return;
            }
            // DATABASE, ASSISTANTDATA and PERIOD dimensions all use the period path, taking the
            // dimension source as the period base data. For example, a source of
            // "pa_analysisperiod" makes the analysis period field visible and required.
            switch (dimensionTypeEnum) {
                case DATABASE:
                case ASSISTANTDATA:
                case PERIOD:
                    model.setValue(KEY_TIME_TYPE, TimeTypeEnum.PERIOD.getCode());
                    model.setValue(KEY_PERIOD_BASEDATA, dimBaseData);
                    break;
                // 日期维度
                case DATE:
                    model.setValue(KEY_TIME_TYPE, TimeTypeEnum.DATE.getCode());
                    break;
                // 其他类型维度
                default:
                    model.setValue(KEY_TIME_TYPE, TimeTypeEnum.OTHER.getCode());
                    break;
            }
            setTimeFieldAttr();
        }
        if (StringUtils.equals(KEY_TIME_TYPE, key)) {
            setTimeFieldAttr();
        }

        if (StringUtils.equals("org", key)) {
            // The first change-set entry gives the old and new values for comparison.
            if (e.getChangeSet() != null && e.getChangeSet().length > 0) {
                final Object oldValue = e.getChangeSet()[0].getOldValue();
                final Object newValue = e.getChangeSet()[0].getNewValue();

                if (newValue instanceof DynamicObjectCollection) {// 多选组织
                    DynamicObjectCollection orgIds = (DynamicObjectCollection) newValue;
                    // Caps the selection at 100 organizations. Picking 120 when 30 were chosen
                    // before restores the 30; if the earlier value was null or also over 100, the
                    // field is cleared.
                    if (orgIds.size() > 100) {
                        if (oldValue != null && ((DynamicObjectCollection) oldValue).size() <= 100) {
                            model.setValue("org", oldValue);
                        } else {
                            model.setValue("org", null);
                        }
                        this.getView()
                                .showTipNotification(
                                        ResManager.loadKDString("最多只允许选择100个组织。", "FAFDataExtractingFormPlugin_12", "fi-pa-formplugin"));
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getSource() instanceof Donothing
                && "fetchdata".equals(((Donothing) args.getSource()).getOperateKey())) {
            // 点击取数按钮时，同步执行对应的注册任务执行
            exeRegisterExtract(false);
        }
    }

    /**
     * 执行指定注册任务
     *
     * @param force 是否强制补采
     */
    public void exeRegisterExtract(boolean force) {
        // The primary key of the analysis model goes to the executor next to the DTO built from
        // the form.
        Object pkvalue = this.getModel().getValue("analysismodel_id");
        DataExtractingDTO dataExtractingDTO = buildDataExtractingDTO();
        dataExtractingDTO.setTaskExecType(TaskExecTypeEnum.MANUAL.getCode());
        dataExtractingDTO.setForce(force);
        SyncDataExecutor executor = new SyncDataExecutor(pkvalue, dataExtractingDTO);
        // The result code picks one of four outcomes: started, ask about a forced re-fetch, plain
        // notice, or a tip with the error message.
        ErrorCode sync = executor.sync();
        if ("success".equals(sync.getCode())) {
            // 方便取后面的缓存
            this.getPageCache().put("syncTaskId", executor.getRequestId());
            changeViewToInitialStart();
            this.getModel().setValue("statusinfo", ResManager.loadKDString("正在取数中......",
                    "FAFDataExtractingFormPlugin_10", "macc-faf-formplugin"));
            startProgressBar();
            // Hidden right after it starts, overriding the visibility set in
            // changeViewToInitialStart; the status is shown through statusinfo and the image
            // instead.
            this.getView().setVisible(Boolean.FALSE, "progressbarap");
        } else if ("TO_CONFIRM_YesNo".equals(sync.getCode())) {
            // 提示是否强制补采，点击是后执行强制补采
            this.getView().showConfirm(sync.getMessage(), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("forceRegister", this));
        } else if ("TO_CONFIRM_OK".equals(sync.getCode())) {
            // Shown with no callback, so closing it starts nothing.
            this.getView().showConfirm(sync.getMessage(), MessageBoxOptions.OK);
        } else {
            this.getView().showTipNotification(sync.getMessage());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if ("forceRegister".equals(event.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                exeRegisterExtract(true);
            }
        }
    }

    /**
     * 数据获取进度条
     *
     * @param progressEvent 进度条事件
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        IFormView view = this.getView();
        ProgressBar bar = this.getControl("progressbarap");
        String taskId = this.getPageCache().get("syncTaskId");
        // 取数完成标记
        String cacheStatusStr = cache.get("FAF|" + taskId);
        // 取数完成但汇总未完成
        if ("true".equals(cacheStatusStr)) {
            cache.remove("FAF|" + taskId);
            progressEvent.setProgress(95);
            this.getModel().setValue("statusinfo",
                    ResManager.loadKDString("取数完成，正在执行数据汇总。", "FAFDataExtractingFormPlugin_3", "macc-faf-formplugin"));
            // 全部完成(包含汇总)
        } else if ("summarySuccess".equals(cacheStatusStr)) {
            progressEvent.setProgress(100);
            changeImage("imageap", staticUrl);
            view.setVisible(Boolean.TRUE, BUTTON_CLOSE, BUTTON_VIEWDATA);
            view.setEnable(Boolean.TRUE, "fetch_data");
            this.getModel().setValue("statusinfo",
                    ResManager.loadKDString("取数已完成", "FAFDataExtractingFormPlugin_4", "macc-faf-formplugin"));
            // 提示所选组织和期间是否存在找不到映射关系的数据
            getShowViewTips(taskId);
            bar.stop();
        } else if (StringUtils.isNotEmpty(cacheStatusStr) && (cacheStatusStr.startsWith("error:") || cacheStatusStr.startsWith("success:"))) {
            // 执行完毕(包含取数和汇总),错误、成功也都一起在这里处理
            changeImage("imageap", staticUrl);
            view.setVisible(Boolean.TRUE, BUTTON_CLOSE, BUTTON_VIEWDATA);
            view.setEnable(Boolean.TRUE, "fetch_data");

            if (cacheStatusStr.startsWith("success:")) {
                this.getModel().setValue("statusinfo", String.format(ResManager.loadKDString("取数完成, %s",
                        "FAFDataExtractingFormPlugin_20", "macc-faf-formplugin"), cacheStatusStr.substring(8)));
            } else {
                this.getModel().setValue("statusinfo",
                        String.format(ResManager.loadKDString("取数时发生错误。%s", "FAFDataExtractingFormPlugin_5", "macc-faf-formplugin"), cacheStatusStr));
            }
            // 提示所选组织和期间是否存在找不到映射关系的数据
            getShowViewTips(taskId);
            bar.stop();
        }
    }

    /**
     * 提示所选组织和期间是否存在找不到映射关系的数据
     *
     * @param taskId 取数任务标识
     */
    private void getShowViewTips(String taskId) {
        String showViewTips = cache.get("FAF|" + taskId + "showView");
        if (StringUtils.isNotEmpty(showViewTips) && showViewTips.startsWith("showView:")) {
            this.getView()
                    .showMessage(ResManager.loadKDString("所选组织和期间找不到映射关系，请先维护再获取数据",
                            "FAFDataExtractingFormPlugin_19", "macc-faf-formplugin"), showViewTips.substring(9),
                            MessageTypes.Default);
        }
    }


    private void init() {
        // Starts with the run and result areas, the progress bar and the cancel button hidden, so
        // only parameter entry shows.
        this.getView().setVisible(Boolean.FALSE, FILTER_FLEXPANEL, COMPLETEFLEXPANEL, "progressbarap", "cancel",
                "textfield");
        setTimeFieldAttr();
    }

    /**
     * 根据时间维度设置对应的时间字段的可见性和是否必填。
     */
    private void setTimeFieldAttr() {
        final IDataModel model = this.getModel();
        final Set<String> trueFieldSet = new HashSet<>();
        final Set<String> falseFieldSet = new HashSet<>();
        final String timeType = (String) model.getValue(KEY_TIME_TYPE);
        TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(timeType);
        switch (timeTypeEnum) {
            case DATE:
                trueFieldSet.add("daterange");
                falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                break;
            case PERIOD:
                final String periodBaseData = (String) model.getValue(KEY_PERIOD_BASEDATA);
                if (StringUtils.equals("bd_period", periodBaseData)) {
                    trueFieldSet.add(KEY_ACCOUNT_PERIOD);
                    falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                } else if (StringUtils.equals("pa_analysisperiod", periodBaseData)) {
                    trueFieldSet.add(KEY_ANALYSIS_PERIOD);
                    falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                } else {
                    falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                    falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                }
                falseFieldSet.add("daterange");
                break;
            default:
                falseFieldSet.add("daterange");
                falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                break;
        }
        final String[] trueFields = trueFieldSet.toArray(new String[0]);
        final String[] falseFields = falseFieldSet.toArray(new String[0]);
        // Required flags are applied before visibility, so a hidden field is never left marked as
        // required.
        setFieldMustInput(true, trueFields);
        setFieldMustInput(false, falseFields);
        setFieldVisible(true, trueFields);
        setFieldVisible(false, falseFields);
    }

    /**
     * 设置字段是否为必填项。
     *
     * @param flag   true 表示必填，false 表示不必填
     * @param fields 字段名数组
     */
    private void setFieldMustInput(boolean flag, String... fields) {
        final IFormView view = this.getView();
        for (String field : fields) {
            FieldEdit fieldEdit = view.getControl(field);
            fieldEdit.setMustInput(flag);
        }
    }

    /**
     * 设置字段的可见性。
     *
     * @param flag   true 表示可见，false 表示不可见
     * @param fields 字段名数组
     */
    private void setFieldVisible(boolean flag, String... fields) {
        final IFormView view = this.getView();
        view.setVisible(flag, fields);
    }

    /**
     * Collects the organizations, system, model and a period value from the form and opens the
     * data review lookup with them.
     */
    public void openPADataReview() {
        IDataModel model = this.getModel();
        Object org = model.getValue("org");
        // The org value must be a multi-select collection, and it is reduced to a set of
        // organization ids.
        Set<Long> orgSet = ((MulBasedataDynamicObjectCollection) org).stream()
                .map(dynamicObject -> dynamicObject.getLong(FBASEDATAID_ID))
                .collect(Collectors.toSet());
        Object analysisSystemId = ((DynamicObject) model.getValue("analysis_system")).getPkValue();
        Object analysisModelId = ((DynamicObject) model.getValue("analysismodel")).getPkValue();
        // The type of the model's required period dimension decides the period value. PERIOD or
        // DATABASE gives the id of the chosen account period or analysis period, DATE gives a pair
        // of start and end date strings, and any other type leaves it null.
        DimensionTypeEnum dimensionTypeFromNess = DimensionDyUtil.getDimensionTypeCodeFromNess((Long) analysisModelId,
                DimensionNecessityEnum.PERIOD);
        DynamicObject timeDimension =
                FAFAnalysisModelHelper.queryModelNecessityTimeDimension((Long) analysisModelId);

        String dimensionsource = timeDimension.getString("dimension_entry.dimension.dimensionsource");
        Object periodId = null;
        String periodKey = KEY_ACCOUNT_PERIOD;

        if (dimensionTypeFromNess == DimensionTypeEnum.PERIOD ||
                dimensionTypeFromNess == DimensionTypeEnum.DATABASE) {
            // A dimension source of "pa_analysisperiod" reads the analysis period field; every
            // other source reads the account period field.
            if ("pa_analysisperiod".equals(dimensionsource)) {
                periodKey = KEY_ANALYSIS_PERIOD;
            }
            Object period = model.getValue(periodKey);
            periodId = ((DynamicObject) period).getLong("id");
        } else if (dimensionTypeFromNess == DimensionTypeEnum.DATE) {
            Date range_startdate = (Date) this.getModel().getValue(KEY_START_DATE);
            Date range_enddate = (Date) this.getModel().getValue(KEY_END_DATE);
            // Unlike buildDataExtractingDTO, the end date is passed here as entered, without
            // moving to the next day.
            periodId = new Tuple2<>(IDataDateUtil.dateToString(range_startdate), IDataDateUtil.dateToString(range_enddate));
        }

        FAFDataReview2Plugin.openF7(this, null, analysisSystemId, analysisModelId, orgSet, periodId);
    }

    /**
     * 校验分析体系与分析模型是否录入。
     *
     * @return 如果分析体系或分析模型未录入，显示提示并返回 false；否则返回 true
     */
    public boolean validate() {
        final IDataModel model = this.getModel();
        final Object analysisSystem = model.getValue("analysis_system");
        final Object analysisModel = model.getValue("analysismodel");
        if (analysisSystem == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先录入“分析体系”。", "FAFDataExtractingFormPlugin_1", "macc-faf-formplugin"));
            return false;
        }
        if (analysisModel == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先录入“分析模型”。", "FAFDataExtractingFormPlugin_6", "macc-faf-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 根据当前表单模型中的数据构建 DataExtractingDTO 对象。
     * 提取组织、时间类型、时间范围、期间基础数据等信息用于后续处理或传输。
     */
    public DataExtractingDTO buildDataExtractingDTO() {
        IDataModel model = this.getModel();

        // Each selected organization row is reduced to its id, and duplicates collapse in the set.
        MulBasedataDynamicObjectCollection orgDyCol = (MulBasedataDynamicObjectCollection) model.getValue("org");
        Set<Long> orgIdSet = orgDyCol.stream()
                .map(dy -> dy.getLong(FBASEDATAID_ID))
                .collect(Collectors.toSet());

        String timeType = (String) model.getValue(KEY_TIME_TYPE);
        TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(timeType);

        String periodBaseData = null;
        Set<Long> periodIdSet = null;
        Date startDate = null;
        Date endDate = null;

        //1、期间基础资料转换为期间表期间（根据期间基础资料确认是账簿期间还是分析期间）
        //2、日期基础资料转换为日期
        //3、其他类型不进行转换
        switch (timeTypeEnum) {
            case DATE:
                startDate = (Date) model.getValue(KEY_START_DATE);
                // Only the end date goes through DateUtil.getNextDay with 1; the start date is
                // used as entered.
                endDate = DateUtil.getNextDay((Date) model.getValue(KEY_END_DATE), 1);
                break;
            case PERIOD:
                periodBaseData = (String) model.getValue(KEY_PERIOD_BASEDATA);
                // 账簿期间
                if (StringUtils.equals("bd_period", periodBaseData)) {
                    DynamicObject period = (DynamicObject) model.getValue(KEY_ACCOUNT_PERIOD);
                    long periodId = period.getLong("id");
                    periodIdSet = Collections.singleton(periodId);
                    // 分析期间类型
                } else if (StringUtils.equals("pa_analysisperiod", periodBaseData)) {
                    DynamicObject analysisPeriod = (DynamicObject) model.getValue(KEY_ANALYSIS_PERIOD);
                    long periodId = analysisPeriod.getLong("id");
                    periodIdSet = Collections.singleton(periodId);
                }
                break;
            // OTHER passes no dates and no periods, leaving all of those values null.
            default:
                break;
        }

        // 判断哪个是组织维度和期间维度
        DynamicObjectCollection dimEntry = getAnalysisModel().getDynamicObjectCollection("dimension_entry");
        String orgDimNumber = null;
        String periodDimNumber = null;
        for (DynamicObject dim : dimEntry) {
            // If several rows share a necessity, the last one wins; a necessity with no row leaves
            // its number null.
            if (DimensionNecessityEnum.ORG.getCode().equals(dim.get("necessity_dim"))) {
                orgDimNumber = dim.getDynamicObject("dimension").getString("number");
            } else if (DimensionNecessityEnum.PERIOD.getCode().equals(dim.get("necessity_dim"))) {
                periodDimNumber = dim.getDynamicObject("dimension").getString("number");
            }
        }

        // The constructor takes arguments by position, so this order has to match
        // DataExtractingDTO.
        return new DataExtractingDTO(orgIdSet, timeType, startDate, endDate, periodBaseData, periodIdSet, orgDimNumber, periodDimNumber);
    }

    /**
     * Switches the form to its running layout. fetch_data stays disabled so a second run cannot
     * start until onProgress enables it again.
     */
    private void changeViewToInitialStart() {

        IFormView view = this.getView();
        view.setVisible(Boolean.TRUE, "progressbarap", FILTER_FLEXPANEL);
        view.setEnable(Boolean.FALSE, "fetch_data");
        view.setVisible(Boolean.FALSE, "textfield", PARAMETERFLEX, BUTTON_CLOSE, BUTTON_VIEWDATA, "cancel");
        changeImage("imageap", gifUrl);
        this.getModel().setValue("statusinfo",
                ResManager.loadKDString("任务正在初始化", "FAFDataExtractingFormPlugin_11", "macc-faf-formplugin"));
    }

    /**
     * The percent is reset to 0 so a new run does not start from the last run's value, and then
     * ticking begins.
     */
    private void startProgressBar() {
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.setPercent(0);
        progressBar.start();
    }

    /**
     * 切换图标
     *
     * @param apMark   标识位
     * @param imageUrl 要更改的图标地址
     */
    private void changeImage(String apMark, String imageUrl) {

        Map<String, Object> data = new HashMap<>();

        data.put("imageKey", imageUrl);
        this.getView().updateControlMetadata(apMark, data);
    }

    /**
     * Reads the chosen model's id and loads the full "pa_analysismodel" record each call; the
     * model field must be set.
     */
    private DynamicObject getAnalysisModel() {
        final Long analysisModelId = ((DynamicObject) this.getModel().getValue("analysismodel")).getLong("id");
        return BusinessDataServiceHelper.loadSingle(analysisModelId, "pa_analysismodel");
    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        String bizAppId = ShowFormHelper.getBizAppId(e.getFormShowParameter());
        String formId = e.getFormShowParameter().getFormId();
        LicenseCheckResult checkResult = LicenseUtil.Check(bizAppId, formId);
        boolean hasLicense = checkResult.getHasLicense();
        e.setCancel(!hasLicense);
        e.setCancelMessage(checkResult.getMsg());
        e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
    }
}
