/*
 * Fills an analysis model's detail table with generated rows, then starts incremental summary of
 * that data. A button click reads the form into a FormParam and validates it. It then creates a
 * task record and hands a FAFMakeDataTask to a background thread along with the request context,
 * while the form polls progress through the progress bar listener. The task holds a distributed
 * lock on the model's detail entity and builds rows in batches. It puts the batches on a bounded
 * queue that BatchDbTask workers drain and save, then submits the summary. Form and task share
 * state only through the distributed cache entry keyed "FAF|" plus the task id, which holds a
 * percentage or a status text.
 */
package kd.macc.faf.test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.datasync.exec.AlgoXIncrementSummaryExecutor;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.FAFStatusEnum;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.enums.MeasureTypeEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.helper.DLockHelper;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.helper.OrgHelper;
import kd.macc.faf.service.PeriodServiceHelper;
import kd.macc.faf.util.AnalysisModelHashUtil;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.DateUtil;
import kd.macc.faf.util.ValidatorTipsUtil;

/**
 * 分析模型 - 自动造数
 *
 */
public class FAFAnalysisModelMakeDataFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ProgresssListener {

    /**
     * Static logger, also used by BatchDbTask on the saver threads.
     */
    private static final Log logger = LogFactory.getLog(FAFAnalysisModelMakeDataFormPlugin.class);
    /**
     * Distributed cache of the FAF module: the background task writes progress and status here and
     * onProgress reads them, so both sides must build the same "FAF|" plus task id key.
     */
    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);
    /**
     * Still image shown once a run has ended, replacing the animated one.
     */
    private static final String staticUrl = "/images/pc/other/zncw_cwgx_200_200.png";
    /**
     * Animated image shown while rows are generated, set in changeViewToInitialStart.
     */
    private static final String gifUrl = "/icons/pc/other/zncw_sjtb_214_214.gif";
    // 进度条面板
    private static final String FILTER_FLEXPANEL = "filter_flexpanel";
    // 结束状态面板
    private static final String COMPLETEFLEXPANEL = "completeflexpanel";
    // 关闭按钮
    private static final String BUTTON_CLOSE = "close";
    // 造数按钮
    private static final String BUTTON_MAKEDATA = "make_data";
    // 数据汇总按钮
    private static final String BUTTON_SUMMARY = "summary";

    // 参数控件
    private static final String PARAMETERFLEX = "parameterflex";
    // 基础资料字段固定值
    private static final String FBASEDATAID_ID = "fbasedataid_id";

    /**
     * Date range field, required and shown only when the time type is DATE.
     */
    private static final String KEY_DATE_RANGE = "daterange";
    // 关键字段-期间基础资料字段标识
    private static final String KEY_PERIOD_BASEDATA = "periodbasedata";

    /**
     * Multi-select accounting period field, used when the period base data is bd_period.
     */
    private static final String KEY_ACCOUNT_PERIOD = "accountperiod";

    /**
     * Multi-select analysis period field, used when the period base data is pa_analysisperiod.
     */
    private static final String KEY_ANALYSIS_PERIOD = "analysisperiod";

    /**
     * Range start; together with the end field it bounds the days FAFMakeDataTask cycles through
     * in DATE mode.
     */
    private static final String KEY_START_DATE = "range_startdate";

    private static final String KEY_END_DATE = "range_enddate";

    /**
     * Total number of rows to generate; it sets the batch count and the progress percentage.
     */
    private static final String KEY_DATA_COUNT = "data_count";

    /**
     * Gap for the second and later text dimensions: a cell is filled only when row number plus
     * dimension index is a multiple of this, so it must not be zero.
     */
    private static final String KEY_DIM_GAP = "dim_gap";

    /**
     * How many of the 100 candidate values per letter a text dimension cycles through.
     */
    private static final String KEY_DIM_DATA_COUNT = "dim_data_count";

    /**
     * Percentage of the total that is built as distinct rows; the remaining rows reuse them.
     */
    private static final String KEY_DIM_AGGR_RATE = "dim_aggr_rate";

    /**
     * Number of saver workers started per run, which also sizes the batch queue.
     */
    private static final String KEY_THREAD_COUNT = "thread_count";

    private static final String KEY_ACCOUNT = "account";

    /**
     * Shared by every instance of this plugin; each run submits threadCount BatchDbTask workers
     * here.
     */
    private static final ExecutorService fafMakeDataExecutorService =
            ThreadPools.newCachedExecutorService("faf_model_makedata", 1, 100);

    /**
     * Puts the form into its parameter-entry state once data is bound.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.init();
    }

    /**
     * Registers this plugin as the click, F7 and progress listener, so beforeF7Select and
     * onProgress then branch on the control key. The period controls are checked for null because
     * the form may not contain them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{BUTTON_CLOSE, BUTTON_MAKEDATA, BUTTON_SUMMARY});
        BasedataEdit anaSystem = getControl("analysis_system");
        anaSystem.addBeforeF7SelectListener(this);

        BasedataEdit analysisModel = getControl("analysismodel");
        analysisModel.addBeforeF7SelectListener(this);

        BasedataEdit org = getControl("org");
        org.addBeforeF7SelectListener(this);

        BasedataEdit account = getControl("account");
        account.addBeforeF7SelectListener(this);

        ProgressBar bar = getControl("progressbarap");
        bar.addProgressListener(this);

        BasedataEdit accountPeriod = getControl("accountperiod");
        if (accountPeriod != null) {
            accountPeriod.addBeforeF7SelectListener(this);
        }

        BasedataEdit analysisPeriod = getControl("analysisperiod");
        if (analysisPeriod != null) {
            analysisPeriod.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Close returns to the parameter panel and clears the result fields. Make data and summary
     * share one path: the form is read and validated, and the pressed key is kept in FormParam.
     * FAFMakeDataTask.run then generates rows only for make data, and summary goes straight to the
     * summary step. Invalid input stops here after verifyParam has shown its tip.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        switch (key) {
            case BUTTON_CLOSE:
                this.getView().setVisible(Boolean.TRUE, new String[]{PARAMETERFLEX});
                this.getView().setVisible(Boolean.FALSE, new String[]{FILTER_FLEXPANEL, COMPLETEFLEXPANEL});
                model.setValue("statusinfo", "");
                model.setValue("executioninfo", "");
                model.setValue("successcout", "");
                model.setValue("failcount", "");
                break;
            case BUTTON_SUMMARY:
            case BUTTON_MAKEDATA:
                FormParam formParam = FormParam.get(getModel());
                if (!formParam.verifyParam(getView())) {
                    return;
                }
                formParam.clickButtonKey = key;
                this.makeData(formParam);
                break;
        }
    }

    /**
     * Narrows or cancels each F7 lookup according to what is already chosen: models need an
     * analysis system, and orgs and accounting periods need both system and model. Setting the
     * filter on the show parameter's ListFilterParameter changes the list that opens.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataModel model = this.getModel();
        ListFilterParameter listFilterParameter  = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        switch (key) {
            case "analysismodel":
                // A missing or zero system id falls through to the tip and cancels the lookup.
                // Otherwise only this system's models whose table number is not a single space are
                // listed, newest first.
                Long anaSystemId = (Long)model.getValue("analysis_system_id");
                if (anaSystemId != null && anaSystemId != 0) {
                    List<QFilter> qFilterList = new ArrayList(1);
                    QFilter filter = new QFilter("analysis_system", "=", anaSystemId);
                    filter.and(new QFilter("tablenumber", "!=", " "));
                    qFilterList.add(filter);
                    ListShowParameter param = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    param.setListFilterParameter(new ListFilterParameter(qFilterList, "createtime desc"));
                    break;
                }

                this.getView()
                        .showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "FAFAnalysisModelMakeDataFormPlugin_6",
                                "macc-faf-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            case "org":
            case "accountperiod":
                FormParam formParam = FormParam.get(this.getModel());
                if (!formParam.verifyAnaSystem(this.getView()) || !formParam.verifyAnaModel(this.getView())) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                if ("org".equals(key)) {
                    // The org lookup is limited to the orgs the user may use for pa_dataextracting
                    // in this app; with permission on all orgs no filter is added.
                    OrgHelper.PermOrgResult permOrgResult = OrgHelper.getPermOrgSet("pa_dataextracting", this.getView().getFormShowParameter().getAppId());
                    if (!permOrgResult.hasAllOrgPerm()) {
                        QFilter orgIdFilter = new QFilter("id", "in", permOrgResult.getPermOrgs());
                        listFilterParameter.setFilter(orgIdFilter);
                        break;
                    }
                } else if ("accountperiod".equals(key)) {
                    // Accounting periods are limited to the period type taken from the group of
                    // the model's required time dimension.
                    Long modelId = (Long) this.getModel().getValue("analysismodel_id");
                    DynamicObject timeDimension = FAFAnalysisModelHelper.queryModelNecessityTimeDimension(modelId);
                    Long periodType = timeDimension.getLong("dimension_entry.dimension.group");
                    QFilter periodTypeFilter = new QFilter("periodtype", "=", periodType);
                    listFilterParameter.setFilter(periodTypeFilter);
                }
                break;
            case "account":
                // Accounts are limited to the chosen account table; with no table the list is not
                // filtered.
                Long accountTableId = (Long) this.getModel().getValue("accounttable_id");
                if (accountTableId != null && accountTableId != 0){
                    QFilter accountTableFilter = new QFilter("accounttable","=",accountTableId);
                    listFilterParameter.setFilter(accountTableFilter);
                }
                break;
            case "analysisperiod":
            default:
                break;
        }
    }

    /**
     * Keeps the time fields consistent with the chosen model. Changing the system clears the model
     * and falls back to PERIOD. Changing the model derives the time type from its required time
     * dimension: base data, assistant data and period types give PERIOD and copy the dimension
     * source into periodbasedata, and DATE gives DATE. Any other type gives OTHER. An empty model
     * resets to PERIOD with bd_period.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        if (StringUtils.equals("analysis_system", key)) {
            model.setValue("analysismodel", null);
            model.setValue("timetype", TimeTypeEnum.PERIOD.getCode());
        }

        if (StringUtils.equals("analysismodel", key)) {
            Long modelId = (Long) this.getModel().getValue("analysismodel_id");
            if (modelId == null || modelId == 0) {
                model.setValue("timetype", TimeTypeEnum.PERIOD.getCode());
                model.setValue(KEY_PERIOD_BASEDATA, "bd_period");
                return;
            }

            DynamicObject timeDimension = FAFAnalysisModelHelper.queryModelNecessityTimeDimension(modelId);
            String dimType = timeDimension.getString("dimension_entry.dimension.dimensiontype");
            String dimBaseData = timeDimension.getString("dimension_entry.dimension.dimensionsource");
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimType);
            // An unknown dimension type returns here, before setTimeFieldAttr runs.
            if (dimensionTypeEnum == null) {
                model.setValue("timetype", TimeTypeEnum.OTHER.getCode());
                return;
            }
            switch (dimensionTypeEnum) {
                case DATABASE:
                case ASSISTANTDATA:
                case PERIOD:
                    model.setValue("timetype", TimeTypeEnum.PERIOD.getCode());
                    model.setValue(KEY_PERIOD_BASEDATA, dimBaseData);
                    break;
                case DATE:
                    model.setValue("timetype", TimeTypeEnum.DATE.getCode());
                    break;
                default:
                    model.setValue("timetype", TimeTypeEnum.OTHER.getCode());
                    break;
            }

            this.setTimeFieldAttr();
        }

        if (StringUtils.equals("timetype", key)) {
            this.setTimeFieldAttr();
        }

    }

    /**
     * Called by the running progress bar; it reads the status stored under "FAF|" plus the task id
     * kept in the page cache. "true" means generation is done and summary is running, shown as
     * 95%. "summarySuccess" ends at 100%, stops the bar and removes the cache entry. A "success:"
     * or "error:" prefix stops the bar with a message, and any other non-empty value is read as a
     * percentage.
     */
    public void onProgress(ProgressEvent progressEvent) {
        IFormView view = this.getView();
        ProgressBar bar = getControl("progressbarap");
        String taskId = this.getPageCache().get("syncTaskId");
        String cacheStatusStr = cache.get("FAF|" + taskId);
        if ("true".equals(cacheStatusStr)) {
            // 汇总中
            progressEvent.setProgress(95);
            getModel().setValue("statusinfo", ResManager.loadKDString("造数完成，正在执行数据汇总。", "FAFAnalysisModelMakeDataFormPlugin_2", "macc-faf-formplugin", new Object[0]));
        } else if ("summarySuccess".equals(cacheStatusStr)) {
            // 汇总成功
            progressEvent.setProgress(100);
            this.changeImage("imageap", staticUrl);
            view.setVisible(Boolean.TRUE, new String[]{"close"});
            view.setEnable(Boolean.TRUE, new String[]{"fetch_data"});
            getModel().setValue("statusinfo", ResManager.loadKDString("造数已完成。", "FAFAnalysisModelMakeDataFormPlugin_3", "macc-faf-formplugin", new Object[0]));
            bar.stop();
            cache.remove("FAF|" + taskId);
        } else if (StringUtils.isNotEmpty(cacheStatusStr) && (
                cacheStatusStr.startsWith("error:") || cacheStatusStr.startsWith("success:"))) {
            this.changeImage("imageap", staticUrl);
            view.setVisible(Boolean.TRUE, new String[]{"close"});
            view.setEnable(Boolean.TRUE, new String[]{"fetch_data"});
            // substring(8) drops the eight characters of "success:", so "success:3 rows" shows "3
            // rows"; the error branch shows the whole string.
            if (cacheStatusStr.startsWith("success:")) {
                getModel().setValue("statusinfo", String.format(ResManager.loadKDString("造数已结束。%s", "FAFAnalysisModelMakeDataFormPlugin_1", "macc-faf-formplugin", new Object[0]), cacheStatusStr.substring(8)));
            } else {
                getModel().setValue("statusinfo", String.format(ResManager.loadKDString("造数时发生错误。%s", "FAFAnalysisModelMakeDataFormPlugin_0", "macc-faf-formplugin", new Object[0]), cacheStatusStr));
            }

            bar.stop();
        } else if (StringUtils.isNotEmpty(cacheStatusStr)) {
            // A value that does not parse leaves the percentage at 0.
            float percent = 0.0F;
            try {
                percent = Float.parseFloat(cacheStatusStr);
            } catch (Exception e) {
            }

            // At 100% the bar keeps its last position and cancel is hidden; the summary status
            // arrives in a later poll.
            if (percent >= 100.0F) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"cancel"});
            } else {
                progressEvent.setProgress((int)percent);
            }

            view.setVisible(Boolean.TRUE, new String[]{"close"});
        }

    }

    /**
     * Hides the progress and result panels and applies the time field rules for the current time
     * type.
     */
    private void init() {
        this.getView().setVisible(Boolean.FALSE, new String[]{FILTER_FLEXPANEL, COMPLETEFLEXPANEL, "progressbarap", "cancel"});
        setTimeFieldAttr();
    }

    /**
     * Splits the three time fields into a required-and-shown set and a not-required-and-hidden
     * set. DATE uses only the date range. PERIOD uses the accounting period for bd_period, the
     * analysis period for pa_analysisperiod, or neither for another source. Any other type hides
     * all three. In each case every field lands in exactly one set, so the paired calls never
     * contradict.
     */
    private void setTimeFieldAttr() {
        IDataModel model = this.getModel();
        Set<String> trueFieldSet = new HashSet<>();
        Set<String> falseFieldSet = new HashSet<>();
        String timeType = (String) model.getValue("timetype");
        TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(timeType);
        switch (timeTypeEnum) {
            case DATE:
                trueFieldSet.add(KEY_DATE_RANGE);
                falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                break;
            case PERIOD:
                String periodBaseData = (String) model.getValue(KEY_PERIOD_BASEDATA);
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
                falseFieldSet.add(KEY_DATE_RANGE);
                break;
            default:
                falseFieldSet.add(KEY_DATE_RANGE);
                falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                break;
        }
        String[] trueFields = trueFieldSet.toArray(new String[0]);
        String[] falseFields = falseFieldSet.toArray(new String[0]);
        this.setFieldMustInput(true, trueFields);
        this.setFieldMustInput(false, falseFields);
        this.setFieldVisible(true, trueFields);
        this.setFieldVisible(false, falseFields);
    }

    /**
     * Each key passed must name a FieldEdit on the view, since the control is used without a null
     * check.
     */
    private void setFieldMustInput(boolean flag, String... fields) {
        IFormView view = this.getView();
        for (String field : fields) {
            FieldEdit control = view.getControl(field);
            control.setMustInput(flag);
        }
    }

    private void setFieldVisible(boolean flag, String... fields) {
        IFormView view = this.getView();
        view.setVisible(flag, fields);
    }

    /**
     * DATE mode starts the run at once. Otherwise the org and period ids are first checked with
     * checkPeriodOrgList. When that passes, control records are created for the chosen orgs and
     * periods before the run. When it fails, a tip reports the period as closed and null is
     * returned.
     */
    private Long makeData(FormParam formParam) {
        Long syncTaskId = null;
        TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(formParam.timeType);
        if (timeTypeEnum == TimeTypeEnum.DATE) {
            syncTaskId = doMakeData(formParam);
        } else {
            List<Long> orgIdList = new ArrayList<>(formParam.orgIds);
            List<Long> periodIdList = new ArrayList<>(formParam.periodIds);

            if (PeriodServiceHelper.checkPeriodOrgList(formParam.anaModelId, orgIdList, periodIdList, true)) {
                PeriodServiceHelper.batchCreateCtrlRecord(formParam.anaSystemId, formParam.anaModelId, orgIdList,
                        periodIdList, formParam.periodBaseData);
                syncTaskId = doMakeData(formParam);
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("期间已关闭，不允许造数。", "FAFAnalysisModelMakeDataFormPlugin_4", "macc-faf-formplugin", new Object[0]));
            }
        }
        return syncTaskId;
    }

    /**
     * Order matters here: the task id goes into the page cache before the bar starts, because
     * onProgress finds the status key through that id. The background run gets the request context
     * so that the services it calls see the same user, and the bar is started last to poll while
     * the task works.
     */
    private Long doMakeData(FormParam formParam) {
        Long syncTaskId = createSyncDataTaskPreview();
        this.getPageCache().put("syncTaskId", syncTaskId.toString());
        changeViewToInitialStart();
        this.getModel().setValue("statusinfo",
                ResManager.loadKDString("正在造数中......", "FAFAnalysisModelMakeDataFormPlugin_5", "macc-faf-formplugin", new Object[0]));
        // 创建异步非阻塞的任务
        ThreadPools.executeOnceIncludeRequestContext("FAFAnalysisModelMakeDataFormPlugin", new FAFMakeDataTask(syncTaskId, cache, formParam));
        // 开启进度条
        startProgressBar();
        return syncTaskId;
    }

    /**
     * Switches to the running view: progress bar and panel shown, parameters, close and cancel
     * hidden, and the animated image set.
     */
    private void changeViewToInitialStart() {
        IFormView view = this.getView();
        view.setVisible(Boolean.TRUE, new String[]{"progressbarap", "filter_flexpanel"});
        view.setVisible(Boolean.FALSE, new String[]{"parameterflex", "close", "cancel"});
        changeImage("imageap", gifUrl);
        this.getModel().setValue("statusinfo",
                ResManager.loadKDString("任务正在初始化", "FAFAnalysisModelMakeDataFormPlugin_12", "macc-faf-formplugin", new Object[0]));
    }

    /**
     *生成同步任务
     * @return 任务ID
     */
    private Long createSyncDataTaskPreview() {
        // Saves a pa_taskpreview record with status NEW and scheme name make_data; its primary key
        // becomes the task id used in the cache key and the page cache.
        DynamicObject syncTask = BusinessDataServiceHelper.newDynamicObject("pa_taskpreview");
        syncTask.set("syncdatascheme", 1L);
        syncTask.set("creator", RequestContext.get().getCurrUserId());
        syncTask.set("createtime", new Date());
        syncTask.set("status", FAFStatusEnum.NEW.getCodeString());
        syncTask.set("tasktype", String.valueOf(FAFWorkTaskTypeEnum.Query_DB_Data_Sync_Group_Task.getValue()));
        syncTask.set("syncschemename", "make_data");
        SaveServiceHelper.save(new DynamicObject[]{syncTask});
        return (Long)syncTask.getPkValue();
    }

    /**
     * Starts from 0; from here the bar calls onProgress, which sets the percentage from the cache.
     */
    private void startProgressBar() {
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.setPercent(0);
        progressBar.start();
    }

    /**
     * Swaps an image control's picture by updating its imageKey metadata.
     */
    private void changeImage(String apMark, String imageUrl) {
        Map<String, Object> data = new HashMap<>();
        data.put("imageKey", imageUrl);
        this.getView().updateControlMetadata(apMark, data);
    }

    /**
     * Background job that generates rows and starts the summary. The constructor runs on the form
     * thread and turns FormParam into sorted arrays, field lists and the detail entity number. run
     * then holds the lock and builds the distinct rows, reusing them up to the requested count. It
     * hands batches to BatchDbTask workers through a bounded queue, waits for them and summarizes.
     */
    private static class FAFMakeDataTask implements Runnable {

        private static final Log logger = LogFactory.getLog(FAFMakeDataTask.class);

        private Long syncTaskId;
        private DistributeCache cache;
        private FormParam formParam;

        /**
         * Values are cycled through by row number: row n takes element (n-1) modulo the length, so
         * each array must be non-empty.
         */
        private Long[] orgIds;
        /**
         * Holds Date values in DATE mode and period ids otherwise, hence Object[].
         */
        private Object[] periodIds;
        private Long[] accountIds;

        /**
         * Detail field names of the required org, period and account dimensions found in
         * initDimFields; each stays an empty string when the model has no such dimension.
         */
        private String orgFieldNumber = "";
        private String periodFieldNumber = "";
        private String accountFieldNumber = "";

        /**
         * Remaining dimension fields by type: base data fields get 0, text fields get generated
         * strings, and date fields cycle through timeValueFieldList.
         */
        private List<String> baseDimFieldList;
        private List<String> textDimFieldList;
        private List<String> timeDimFieldList;
        /**
         * Fixed list of days cycled through by date dimension fields, independent of the chosen
         * range.
         */
        private List<Date> timeValueFieldList;
        private List<String> ordinaryMeasureList;
        /**
         * Creation stamp shared by every row of one run.
         */
        private Date now;

        /**
         * Detail entity that rows are created in and that the lock key is derived from.
         */
        private String modelDetailEntityNumber;
        /**
         * 涉及维度哈希的维度编码列表
         */
        private List<String> modelHashDimensionNumberList;

        /**
         * In DATE mode the periods are the days from startDate up to but not including endDate;
         * otherwise they are the chosen period ids.
         */
        public FAFMakeDataTask(Long syncTaskId, DistributeCache cache, FormParam formParam) {
            this.syncTaskId = syncTaskId;
            this.cache = cache;
            this.formParam = formParam;
            this.orgIds = formParam.orgIds.toArray(new Long[0]);
            if (TimeTypeEnum.DATE.getCode().equals(formParam.timeType)) {
                this.periodIds = generateDateList(formParam.startDate, formParam.endDate).toArray();
            } else {
                this.periodIds = formParam.periodIds.toArray(new Long[0]);
            }
            this.accountIds = formParam.accountIds.toArray(new Long[0]);
            DynamicObject analysisModel = formParam.analysisModel;
            initDimFields(analysisModel);
            this.ordinaryMeasureList = initOrdinaryMeasures(analysisModel);
            this.now = new Date();
            this.modelDetailEntityNumber = AnalysisModelUtil.buildDetailEntityNumber(analysisModel.getString("tablenumber"));
            this.modelHashDimensionNumberList = AnalysisModelHashUtil.queryModelHashDimension(analysisModel);
            // 排序后按顺序插入
            Arrays.sort(orgIds);
            Arrays.sort(periodIds);
        }

        /**
         * Runs only when the detail entity's distributed lock is obtained within 1000 ms;
         * otherwise the failure text is stored under the task key and a KDBizException is thrown.
         * Any exception inside the lock is logged and stored as the error status, including the
         * first one a saver recorded, and the lock is released in finally.
         */
        @Override
        public void run() {
            String lockKey = DLockHelper.getMLockKey(this.modelDetailEntityNumber);
            DLock dLock = DLock.create(lockKey);
            if (dLock.tryLock(1000L)) {
                try {
                    if (BUTTON_MAKEDATA.equals(formParam.clickButtonKey)) {
                        boolean isShardingTable = AnalysisModelUtil.isShardingEntity(modelDetailEntityNumber);
                        // 分表时每批 5000 行，不分表时每批 50000 行
                        int batchSize = isShardingTable ? 5000 : 50000;
                        long start = System.currentTimeMillis();
                        logger.info("begin make data");
                        int totalDataCount = formParam.dataCount;    // 总数据量
                        // Ceiling division: 120000 rows with batch size 50000 give 2 full batches
                        // plus 1 for the remainder, so 3; the latch counts one per batch.
                        int batchCount = totalDataCount % batchSize == 0 ?
                                totalDataCount / batchSize : totalDataCount / batchSize + 1;    // 批数
                        // 入库线程每取走一批（无论保存成败）计数减一，保存失败时记下其异常
                        final CountDownLatch cdl = new CountDownLatch(batchCount);
                        final AtomicReference<Exception> batchError = new AtomicReference<>();
                        // Read once so each built row knows whether it needs a dimhash.
                        boolean containsDimHash = AnalysisModelHashUtil.isModelContainsDimHash(modelDetailEntityNumber);
                        // 构建文本维度候选值，26个字母 * 100个文本维度值
                        Map<Integer, List<String>> textDimValuesMap = buildTextDimValues();
                        List<DynamicObject> dataList = new ArrayList(batchSize);
                        // 计算造数时实际需要造多少条（聚合率）
                        int noRepeatCount = (int) (totalDataCount * formParam.dimAggrRate / 100f);
                        if (noRepeatCount == 0) {
                            noRepeatCount = totalDataCount;
                        }
                        // 不重复的数据，后续数据循环复用
                        List<Object[]> noRepeatDataList = new ArrayList<>(noRepeatCount);
                        int threadCount = formParam.threadCount;
                        // 分表时，队列长度为 2 * 线程数
                        // 不分表时，队列长度为 线程数 + 1
                        int queueSize = (isShardingTable ? (threadCount * 2) : (threadCount + 1));
                        // Example: 4 threads give a queue of 8 for a sharded table and 5
                        // otherwise; put blocks while the queue is full, which holds the builder
                        // back until savers take batches.
                        BlockingQueue<List<DynamicObject>> queue = new ArrayBlockingQueue(queueSize);

                        // Saver workers are started once per run, right after the first batch is
                        // queued.
                        boolean hadStartBatchDbThread = false;
                        // Per text dimension counter of candidate values used so far; it lives
                        // across rows so values rotate.
                        Map<Integer, AtomicInteger> textDimValueIndexMap = new HashMap<>(textDimFieldList.size());
                        // Rows are kept as value arrays by property index so they can be copied
                        // into new objects without rebuilding them.
                        int propertyCount = EntityMetadataCache.getDataEntityType(modelDetailEntityNumber).getProperties().size();
                        int current = 1;
                        // 构建不重复的数据
                        for (; current <= noRepeatCount; current++) {
                            // Each distinct row is kept as an array for reuse and is also queued
                            // as its own copy.
                            Object[] detail = buildDetail(current, textDimValuesMap, containsDimHash, propertyCount, textDimValueIndexMap);
                            noRepeatDataList.add(detail);
                            DynamicObject copyDetail = copyDetail(detail, propertyCount);
                            dataList.add(copyDetail);
                            // 满一批或到最后一条时放入队列，由入库线程保存
                            if (dataList.size() == batchSize || current == totalDataCount) {
                                // Progress is stored as a float percentage that onProgress parses;
                                // with 120000 rows the first full batch of 50000 stores about
                                // 41.67.
                                cache.put("FAF|" + syncTaskId,
                                        ((float) current / totalDataCount) * 100);
                                queue.put(dataList);

                                if (!hadStartBatchDbThread) {
                                    // 启动线程，开始取出dataList 来入库
                                    startBatchDbThread(cdl, queue, batchError);
                                    hadStartBatchDbThread = true;
                                }
                                // 开始新的一批
                                dataList = new ArrayList(batchSize);
                            }
                        }

                        // 其余数据复用不重复的数据
                        for (; current <= totalDataCount; current++) {
                            // 取第一次连续构建的部分数据用来重复
                            DynamicObject copyDetail = copyDetail(noRepeatDataList.get(current % noRepeatCount), propertyCount);
                            // The row copied above comes from distinct entry current modulo
                            // noRepeatCount: with 3 distinct rows, rows 4, 5 and 6 reuse entries
                            // 1, 2 and 0.
                            dataList.add(copyDetail);
                            // 满一批或到最后一条时放入队列，由入库线程保存
                            if (dataList.size() == batchSize || current == totalDataCount) {
                                cache.put("FAF|" + syncTaskId,
                                        ((float) current / totalDataCount) * 100);
                                queue.put(dataList);

                                if (!hadStartBatchDbThread) {
                                    // 启动线程，开始取出dataList 来入库
                                    startBatchDbThread(cdl, queue, batchError);
                                    hadStartBatchDbThread = true;
                                }
                                // 开始新的一批
                                dataList = new ArrayList(batchSize);
                            }
                        }

                        // 等待所有批次入库完成再发起汇总
                        if (!cdl.await(100, TimeUnit.SECONDS)) {
                            // 数据批量入库没有在规定时间返回：保存队列中剩余的批次，再等入库线程保存完已取走的批次
                            while ((dataList = queue.poll()) != null) {
                                // Batches still queued are saved on this thread and counted down,
                                // so the final await only waits for batches a worker already took.
                                SaveServiceHelper.save(dataList.toArray(new DynamicObject[]{}));
                                cdl.countDown();
                            }
                            // Waits with no limit until every taken batch is counted down, whether
                            // its save passed or failed.
                            cdl.await();
                        }
                        // The first save failure is rethrown so it becomes the error status and no
                        // summary is started.
                        if (batchError.get() != null) {
                            throw batchError.get();
                        }
                        long end = System.currentTimeMillis();
                        logger.info("end make data, cost time " + (end - start) + "ms");
                    }
                    // 发起汇总
                    summary(dLock);
                    // Written once summary has submitted its work; onProgress then shows
                    // completion and removes the entry.
                    cache.put("FAF|" + syncTaskId, "summarySuccess");
                } catch (Exception e) {
                    // The message is stored through FAFDataSyncUtil under the same task key that
                    // onProgress polls.
                    logger.error("kd.fi.pa.datasync.FAFLazyAlgoXQueryTask", e);
                    FAFDataSyncUtil.updateCacheErrorMessage(cache, syncTaskId, e.getMessage());
                } finally {
                    dLock.unlock();
                }
            } else {
                FAFDataSyncUtil.updateCacheErrorMessage(cache, syncTaskId,
                        ResManager.loadKDString("获取分析模型的分布式锁失败。", "FAFAnalysisModelMakeDataFormPlugin_13",
                                "macc-faf-formplugin", new Object[0]));
                throw new KDBizException(new ErrorCode("kd.fi.pa.datasync.FAFLazyAlgoXQueryTask",
                        "FAFLazyAlgoXQueryTask TryLock error!"));
            }
        }

        /**
         * Builds summary parameters from the chosen orgs and time selection. DATE mode submits one
         * executor for the whole range and passes it the lock. Other modes submit one executor per
         * period id in ascending order, each with a single-period set and no lock. For a time type
         * other than PERIOD or DATE, no time type is set and the period set is empty, so no
         * executor is created.
         */
        private void summary(DLock dLock){
            DataSyncParams params = new DataSyncParams();
            params.setOrgIdSet(formParam.orgIds);
            if(TimeTypeEnum.PERIOD.getCode().equals(formParam.timeType)){
                params.setTimeType(TimeTypeEnum.PERIOD.getCode());
                params.setPeriodIdSet(formParam.periodIds);
            }else if(TimeTypeEnum.DATE.getCode().equals(formParam.timeType)){
                params.setTimeType(TimeTypeEnum.DATE.getCode());
                params.setStartDate(formParam.startDate);
                params.setEndDate(formParam.endDate);
                // 日期类型 id 为空
                params.setPeriodIdSet(Collections.emptySet());
            }
            // 根据日期进行增量汇总
            if(TimeTypeEnum.DATE.getCode().equals(formParam.timeType)){
                AlgoXIncrementSummaryExecutor executor = new AlgoXIncrementSummaryExecutor(formParam.analysisModel, params);
                // 异步调度任务
                executor.asyncCommit(dLock);
            }else{
                // 根据期间进行增量汇总
                Set<Long> sortedPeriodIds = formParam.periodIds.stream()
                        .sorted(Comparator.naturalOrder())
                        .collect(Collectors.toCollection(LinkedHashSet::new));
                for(Long period: sortedPeriodIds){
                    params.setPeriodIdSet(Collections.singleton(period));
                    AlgoXIncrementSummaryExecutor executor = new AlgoXIncrementSummaryExecutor(formParam.analysisModel, params);
                    // 模型数据锁在所有期间汇总完后由 run 释放
                    executor.asyncCommit(null);
                }
            }
        }

        /**
         * Submits threadCount workers that all read the same queue, latch and error holder.
         */
        private void startBatchDbThread(CountDownLatch cdl, BlockingQueue<List<DynamicObject>> queue, AtomicReference<Exception> batchError) {
            for (int i = 0; i < formParam.threadCount; i++) {
                fafMakeDataExecutorService.submit(new BatchDbTask(cdl, queue, batchError));
            }
        }

        /**
         * Builds one row in a new detail object and returns its values by property index. Org,
         * period and account rotate by row number, so with 3 orgs row 4 takes orgIds[0]. Status
         * fields and base data dimensions are 0, and every ordinary measure gets the same value
         * derived from the row number.
         */
        private Object[] buildDetail(int current, Map<Integer, List<String>> textDimValuesMap, boolean containsDimHash,
                                     int propertyCount, Map<Integer, AtomicInteger> textDimValueIndexMap) {
            DynamicObject o = BusinessDataServiceHelper.newDynamicObject(modelDetailEntityNumber);
            o.set("del", 0);
            o.set("collectstatus", 0);
            o.set("operationstatus", 0);
            o.set("offstatus", 0);
            o.set("datastatus", 0);
            o.set("situationtype", 0);
            o.set("createstamp", now);
            o.set(orgFieldNumber, orgIds[(current - 1) % orgIds.length]);
            o.set(periodFieldNumber, periodIds[(current - 1) % periodIds.length]);
            o.set(accountFieldNumber, accountIds[(current - 1) % accountIds.length]);

            for (int index = 0; index < baseDimFieldList.size(); index++) {
                // 基础资料维度固定为0
                o.set(baseDimFieldList.get(index), 0);
            }

            // The first text dimension holds the row number as text, which makes distinct rows
            // differ there. Each later one is filled only on rows where row number plus its index
            // is a multiple of dimGap, and holds the empty string otherwise: with dimGap 3, index
            // 1 is filled on rows 2, 5 and 8.
            for (int index = 0; index < textDimFieldList.size(); index++) {
                String value = "";
                if (index == 0) {
                    value = String.valueOf(current).intern();
                } else {
                    AtomicInteger valueIndex = textDimValueIndexMap.get(index);
                    if (valueIndex == null) {
                        valueIndex = new AtomicInteger(0);
                        textDimValueIndexMap.put(index, valueIndex);
                    }

                    // The value comes from the letter list at index modulo 26, so dimensions 1 and
                    // 27 both draw from the B list, and from this dimension's counter modulo
                    // dimDataCount. With 100 entries per list, the index stays inside the list
                    // while dimDataCount is at most 100.
                    if ((current + index) % formParam.dimGap == 0) {
                        value = textDimValuesMap.get(index % 26)
                                .get(valueIndex.getAndIncrement() % formParam.dimDataCount);
                    }
                }
                o.set(textDimFieldList.get(index), value);
            }

            // All date dimensions of a row share one day, rotated by row number over the fixed day
            // list.
            for (int index = 0; index < timeDimFieldList.size(); index++) {
                o.set(timeDimFieldList.get(index), timeValueFieldList.get((current - 1) % timeValueFieldList.size()));
            }

            // Example: row 123456 gives 123456 % 100000 = 23456, divided by 10 is 2345.6, plus
            // 100000 is 102345.6.
            for (int index = 0; index < ordinaryMeasureList.size(); index++) {
                o.set(ordinaryMeasureList.get( index), (current % 100000 / 10f) + 100000);
            }

            // 假如模型是哈希模型则计算dimHash
            if (containsDimHash) {
                // The hash is computed only after all dimension fields are set, since it is
                // calculated from this row's values.
                o.set("dimhash", calculateDimHash(o));
            }

            // The values are copied out by index so one snapshot can be turned into any number of
            // new objects.
            Object[] values = new Object[propertyCount];
            for (int i = 0; i < propertyCount; i++) {
                values[i] = o.get(i);
            }
            return values;
        }

        /**
         * Each call creates a new object, so every queued row is its own object even when its
         * values repeat.
         */
        private DynamicObject copyDetail(Object[] detail, int propertyCount) {
            // 按属性下标把值复制到新的动态对象
            DynamicObject newDetail = BusinessDataServiceHelper.newDynamicObject(modelDetailEntityNumber);
            for (int i = 0; i < propertyCount; i++) {
                newDetail.set(i, detail[i]);
            }
            return newDetail;
        }

        /**
         * Builds 26 lists, one per letter, each with 100 codes: list 0 holds A0000000001 to
         * A0000000100, and list 25 holds the Z codes. The strings are interned so the many rows
         * repeating a value share one instance.
         */
        private Map<Integer, List<String>> buildTextDimValues() {
            Map<Integer, List<String>> textDimValuesMap = new HashMap<>(26);
            for (int j = 0; j < 26; j++) {
                List<String> numbers = new ArrayList<>(100);
                for (int i = 1; i <= 100; i++) {
                    // j + 0x41 maps 0..25 onto the letters A..Z.
                    char prefix = (char) (j + 0x41);
                    // 字母 + 10位含前导零的数字
                    String number = prefix +
                            StringUtils.leftPad(String.valueOf(i), 10, '0');
                    numbers.add(number.intern());
                }
                textDimValuesMap.put(j, numbers);
            }
            return textDimValuesMap;
        }

        /**
         * Sorts each dimension entry of the model. The required org, period and account dimensions
         * only record their field name, and the rest are grouped by dimension type into text, date
         * and base data lists. Entries of any other type get no value on the rows.
         */
        private void initDimFields(DynamicObject analysisModel) {
            baseDimFieldList = new ArrayList<>(16);
            textDimFieldList = new ArrayList<>(16);
            timeDimFieldList = new ArrayList<>(16);
            DynamicObjectCollection dEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
            for (DynamicObject entry : dEntry) {
                String dimensionNumber = entry.getString("dimension.number");
                String necessity = entry.getString("necessity_dim");
                if (DimensionNecessityEnum.ORG.getCode().equals(necessity)) {
                    orgFieldNumber = dimensionNumber;
                    continue;
                } else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                    periodFieldNumber = dimensionNumber;
                    continue;
                } else if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessity)) {
                    accountFieldNumber = dimensionNumber;
                    continue;
                }
                String dimensionType = entry.getString("dimension.dimensiontype");
                if (FAFDimensionTypeEnum.OTHER.getCode().equals(dimensionType)) {
                    textDimFieldList.add(dimensionNumber);
                } else if (FAFDimensionTypeEnum.DATE.getCode().equals(dimensionType)) {
                    timeDimFieldList.add(dimensionNumber);
                } else if (FAFDimensionTypeEnum.DATABASE.getCode().equals(dimensionType)) {
                    baseDimFieldList.add(dimensionNumber);
                }
            }
            timeValueFieldList = generateDateList();
        }

        /**
         * Lists each day of the fixed calendar month set below, at midnight, with both ends
         * included.
         */
        private List<Date> generateDateList() {
            List<Date> dateList = new ArrayList<>(16);
            Calendar calendar = Calendar.getInstance();
            calendar.set(2019, 11, 1, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date startDate = calendar.getTime();
            calendar.set(2019, 11, 31);
            Date endDate = calendar.getTime();
            while (!startDate.after(endDate)) {
                dateList.add(startDate);
                calendar.setTime(startDate);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                startDate = calendar.getTime();
            }
            return dateList;
        }

        /**
         * Lists each day from startDate up to but not including endDate, keeping startDate's time
         * of day; equal or reversed bounds give an empty list.
         */
        private List<Date> generateDateList(Date startDate, Date endDate) {
            List<Date> dateList = new ArrayList<>(16);
            Calendar calendar = Calendar.getInstance();
            while (startDate.before(endDate)) {
                dateList.add(startDate);
                calendar.setTime(startDate);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                startDate = calendar.getTime();
            }
            return dateList;
        }

        /**
         * Keeps the number of each measure whose type equals the ORDINARY code as text; other
         * measures are left unset on the rows.
         */
        private List<String> initOrdinaryMeasures(DynamicObject analysisModel) {
            DynamicObjectCollection dEntry = analysisModel.getDynamicObjectCollection("measure_entry");

            List<String> fields = new ArrayList<>();
            for (DynamicObject dynamicObject : dEntry) {
                DynamicObject measure = dynamicObject.getDynamicObject("measure");
                String number = measure.getString("number");
                String measuretype = measure.getString("measuretype");

                if (String.valueOf(MeasureTypeEnum.ORDINARY.getCode()).equals(measuretype)){
                    fields.add(number);
                }
            }
            return fields;
        }

        /**
         * 对一行数据计算出对应的维度哈希值
         */
        private String calculateDimHash(DynamicObject detailData) {
            return AnalysisModelHashUtil.calculateDimHash(detailData, modelHashDimensionNumberList);
        }
    }

    /**
     * Saver worker: takes batches from the shared queue until none arrives within 30 seconds, then
     * ends. Every batch taken counts the latch down once, whether its save succeeds or fails, so
     * the builder's await tracks batches handled rather than batches saved.
     */
    private static class BatchDbTask implements Runnable {

        private final CountDownLatch cdl;

        private final BlockingQueue<List<DynamicObject>> queue;

        /**
         * Keeps only the first save error across all workers, set by compareAndSet from null.
         */
        private final AtomicReference<Exception> batchError;

        public BatchDbTask(CountDownLatch cdl, BlockingQueue<List<DynamicObject>> queue, AtomicReference<Exception> batchError) {
            this.cdl = cdl;
            this.queue = queue;
            this.batchError = batchError;
        }

        @Override
        public void run() {
            while (true) {
                List<DynamicObject> dataList = null;
                try {
                    // 30s 没取到数据则认为退出
                    dataList = queue.poll(30, TimeUnit.SECONDS);
                    if (dataList == null) {
                        // 退出和空返回
                        break;
                    }
                    SaveServiceHelper.save(dataList.toArray(new DynamicObject[]{}));
                    // Drops the saved batch's row references before the next poll.
                    dataList.clear();
                } catch (Exception e) {
                    logger.error("BatchDbTask error:", e);
                    batchError.compareAndSet(null, e);
                } finally {
                    // No countdown when poll returned nothing, since no batch was taken.
                    if (dataList != null) {
                        cdl.countDown();
                    }
                }
            }

        }
    }

    /**
     * 界面参数
     */
    private static class FormParam {

        // 分析体系ID
        private Long anaSystemId;
        // 分析体系实体
        private DynamicObject analysisSystem;
        // 分析模型ID
        private Long anaModelId;
        // 分析模型实体
        private DynamicObject analysisModel;
        // 组织ID
        private Set<Long> orgIds;
        // 时间类型
        private String timeType;
        // 时间类型为期间时的期间ID（期间来源不是会计期间、分析期间或时间类型为其他时为空）
        private Set<Long> periodIds = Collections.emptySet();
        // 关键字段-期间基础资料
        private String periodBaseData;
        // 时间类型为日期时的开始日期
        private Date startDate;
        // 时间类型为日期时的结束日期
        private Date endDate;
        // 数据量
        private int dataCount;
        // 维度间隔
        private int dimGap;
        // 维度数据量
        private int dimDataCount;
        // 维度聚合率
        private int dimAggrRate;
        // 线程数
        private int threadCount;

        /**
         * Ids of the chosen accounts, cycled through by row.
         */
        private Set<Long> accountIds;

        /**
         * Pressed button key, set after validation; run compares it with make_data.
         */
        private String clickButtonKey;



        /**
         * Reads the form into a new FormParam. The system and model are loaded from cache only
         * when their ids are present, which the verify methods then check. In DATE mode endDate is
         * the chosen end passed through DateUtil.getNextDay, and the task lists days strictly
         * before it. In PERIOD mode the period ids come from the field matching the period base
         * data, and they stay empty for any other source.
         */
        public static FormParam get(IDataModel model) {
            FormParam formParam = new FormParam();
            formParam.anaSystemId = (Long) model.getValue("analysis_system_id");
            if (formParam.anaSystemId != null) {
                formParam.analysisSystem = BusinessDataServiceHelper.loadSingleFromCache(formParam.anaSystemId, "pa_anasystemsetting");
            }

            formParam.anaModelId = (Long) model.getValue("analysismodel_id");
            if (formParam.anaModelId != null) {
                formParam.analysisModel =  BusinessDataServiceHelper.loadSingleFromCache(formParam.anaModelId, "pa_analysismodel");
            }

            // Ids are read from the fbasedataid_id column of each selected entry into a set, so
            // duplicates collapse.
            MulBasedataDynamicObjectCollection orgDyCol = (MulBasedataDynamicObjectCollection) model.getValue("org");
            formParam.orgIds = orgDyCol.stream().map(dy -> dy.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());

            formParam.timeType = (String) model.getValue("timetype");
            TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(formParam.timeType);
            switch (timeTypeEnum) {
                case DATE:
                    formParam.startDate = (Date) model.getValue(KEY_START_DATE);
                    formParam.endDate = DateUtil.getNextDay((Date) model.getValue(KEY_END_DATE), 1);
                    break;
                case PERIOD:
                    formParam.periodBaseData= (String) model.getValue(KEY_PERIOD_BASEDATA);
                    if ("bd_period".equals(formParam.periodBaseData)) {
                        MulBasedataDynamicObjectCollection acPeriodDyCol = (MulBasedataDynamicObjectCollection) model.getValue(KEY_ACCOUNT_PERIOD);
                        formParam.periodIds = acPeriodDyCol.stream().map(dy -> dy.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
                    } else if ("pa_analysisperiod".equals(formParam.periodBaseData)) {
                        MulBasedataDynamicObjectCollection anPeriodDyCol = (MulBasedataDynamicObjectCollection) model.getValue(KEY_ANALYSIS_PERIOD);
                        formParam.periodIds = anPeriodDyCol.stream().map(dy -> dy.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
                    }
                    break;
                default:
                    break;
            }

            // These values are unboxed, so each numeric field must hold a value.
            formParam.dataCount = (int) model.getValue(KEY_DATA_COUNT);
            formParam.dimGap = (int) model.getValue(KEY_DIM_GAP);
            formParam.dimDataCount = (int) model.getValue(KEY_DIM_DATA_COUNT);
            formParam.dimAggrRate = (int) model.getValue(KEY_DIM_AGGR_RATE);
            formParam.threadCount = (int) model.getValue(KEY_THREAD_COUNT);

            MulBasedataDynamicObjectCollection accountDyCol = (MulBasedataDynamicObjectCollection) model.getValue(KEY_ACCOUNT);
            formParam.accountIds = accountDyCol.stream().map(dy -> dy.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
            return formParam;
        }

        /**
         * 参数校验
         */
        public boolean verifyParam(IFormView view) {
            if (verifyAnaSystem(view) && verifyAnaModel(view)) {
                // Checks run in order and stop at the first failure with its own tip: system and
                // model chosen, model enabled ("1"), a table number set whose entity exists in
                // metadata, and no message from the model version check.
                if (!"1".equals(analysisModel.getString("enable"))) {
                    view.showTipNotification(
                        ResManager.loadKDString("所选分析模型已被禁用,请重新选择。", "FAFAnalysisModelMakeDataFormPlugin_9",
                            "macc-faf-formplugin", new Object[0]));
                    return false;
                }
                String tableNumber = analysisModel.getString("tablenumber");
                //能生成数据表的模型才能进行其他操作
                if (StringUtils.isEmpty(tableNumber)
                        || !MetadataDao.checkNumber(AnalysisModelUtil.buildEntityNumber(tableNumber))) {
                    view.showTipNotification(ResManager.loadKDString("同步数据前请先创建数据表。", "FAFAnalysisModelMakeDataFormPlugin_10",
                            "macc-faf-formplugin", new Object[0]));
                    return false;
                }
                String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(anaModelId);
                if(StringUtils.isNotEmpty(modelNewVersionMsg)){
                    view.showTipNotification(modelNewVersionMsg);
                    return false;
                }
            } else {
                return false;
            }
            return true;
        }

        /**
         * 分析体系校验
         */
        public boolean verifyAnaSystem(IFormView view) {
            if (analysisSystem == null) {
                view.showTipNotification(
                        ResManager.loadKDString("请先录入“分析体系”。", "FAFAnalysisModelMakeDataFormPlugin_6", "macc-faf-formplugin", new Object[0]));
                return false;
            }
            return true;
        }

        /**
         * 分析模型校验
         */
        public boolean verifyAnaModel(IFormView view) {
            if (analysisModel == null) {
                view.showTipNotification(
                        ResManager.loadKDString("请先录入“分析模型”。", "FAFAnalysisModelMakeDataFormPlugin_11", "macc-faf-formplugin", new Object[0]));
                return false;
            }

            return true;
        }

    }
}
