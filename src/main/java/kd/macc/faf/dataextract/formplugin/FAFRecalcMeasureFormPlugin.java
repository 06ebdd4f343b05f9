/*
 * Lets a user pick an analysis system, an analysis model, organizations and periods, then
 * recalculates computed measures on a background thread while a progress bar polls for status. A
 * recalc click snapshots the form into a FormParam and validates it. recalcMeasure checks that the
 * periods are open, stores a new task id in the page cache and hands the work to
 * FAFRecalcMeasureTask. The task and onProgress share one DistributeCache and talk only through
 * the key "FAF|" plus that id, which holds a percentage, "recalcSuccess" or an error text. Lookup
 * filters and field clearing keep each selection consistent with the ones above it.
 */
package kd.macc.faf.dataextract.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.datasync.exec.AlgoXRecalculateExecutor;
import kd.macc.faf.datasync.exec.data.DataRecalculateParam;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.helper.OrgHelper;
import kd.macc.faf.lock.ModelTaskLock;
import kd.macc.faf.service.PeriodServiceHelper;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.ValidatorTipsUtil;

public class FAFRecalcMeasureFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener,
        ProgresssListener {

    private static final Log logger = LogFactory.getLog(FAFRecalcMeasureFormPlugin.class);
    /**
     * The same cache instance is passed to the background task, so the task's writes and the
     * progress polling in onProgress read and write the same keys.
     */
    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);
    /**
     * Shown when the dialog is idle or finished; the animated image below is shown while a
     * recalculation runs.
     */
    private static final String staticUrl = "/images/pc/other/zncw_cwgx_200_200.png";
    private static final String gifUrl = "/icons/pc/other/zncw_sjtb_214_214.gif";

    private static final String FILTER_FLEXPANEL = "filter_flexpanel";
    private static final String BUTTON_CLOSE = "close";
    private static final String BUTTON_RECALC = "recalc";
    private static final String PARAMETERFLEX = "parameterflex";
    private static final String FBASEDATAID_ID = "fbasedataid_id";
    private static final String KEY_ACCOUNT_PERIOD = "accountperiod";


    @Override
    public void afterBindData(EventObject e) {
        // init runs after binding, so the filter panel and progress bar start hidden and only the
        // parameter area shows.
        super.afterBindData(e);
        this.init();
    }



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The progress listener registered at the end is what makes the framework call onProgress
        // while the bar is running.
        this.addClickListeners(new String[]{BUTTON_CLOSE, BUTTON_RECALC});
        BasedataEdit anaSystem = this.getControl("analysis_system");
        anaSystem.addBeforeF7SelectListener(this);
        BasedataEdit analysisModel = this.getControl("analysismodel");
        analysisModel.addBeforeF7SelectListener(this);
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit accountPeriod = this.getControl("accountperiod");
        accountPeriod.addBeforeF7SelectListener(this);
        ProgressBar bar = getControl("progressbarap");
        bar.addProgressListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control)evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        switch(key) {
            // Swaps back to the parameter panel and clears the status text, so a new set of
            // parameters can be entered.
            case BUTTON_CLOSE:
                // 关闭/取消
                this.getView().setVisible(true, new String[]{PARAMETERFLEX});
                this.getView().setVisible(false, new String[]{FILTER_FLEXPANEL});
                model.setValue("statusinfo", "");
                break;
            case BUTTON_RECALC:
                // 重算
                FormParam formParam = FormParam.get(getModel());
                // verifyParam shows its own tip on failure, so here the click only returns.
                if (!formParam.verifyParam(getView())) {
                    return;
                }

                this.recalcMeasure(formParam);
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataModel model = this.getModel();
        // Both lookups below edit the list filter of the F7 about to open. Cancelling the event
        // keeps the list from opening at all.
        ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
        String key = ((BasedataEdit)beforeF7SelectEvent.getSource()).getKey();
        switch(key) {
            case "org":
            case "accountperiod":
                // Organizations and periods need both a system and a model first; each verify call
                // shows a tip, and the event is cancelled on the first gap.
                FormParam formParam = FormParam.get(getModel());
                if (!formParam.verifyAnaSystem(getView())) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                if (!formParam.verifyAnaModel(getView())) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                if ("org".equals(key)) {
                    // Permission is checked against the "pa_dataextracting" entity for the current
                    // app. Users with rights to every org see the full list, and others only their
                    // permitted org ids.
                    OrgHelper.PermOrgResult permOrgResult = OrgHelper.getPermOrgSet("pa_dataextracting",
                            this.getView().getFormShowParameter().getAppId());
                    if (!permOrgResult.hasAllOrgPerm()) {
                        QFilter orgIdFilter = new QFilter("id", "in", permOrgResult.getPermOrgs());
                        listFilterParameter.setFilter(orgIdFilter);
                    }
                } else {
                    // Periods are limited to the period type given by the group of the model's
                    // necessary time dimension, so only periods matching the model's calendar can
                    // be picked.
                    Long modelId = (Long)this.getModel().getValue("analysismodel_id");
                    DynamicObject timeDimension = FAFAnalysisModelHelper.queryModelNecessityTimeDimension(modelId);
                    Long periodType = timeDimension.getLong("dimension_entry.dimension.group");
                    QFilter periodTypeFilter = new QFilter("periodtype", "=", periodType);
                    listFilterParameter.setFilter(periodTypeFilter);
                }
                break;
            case "analysismodel":
                Long anaSystemId = (Long)model.getValue("analysis_system_id");
                // An id of 0 counts as no system selected, the same as null.
                if (anaSystemId != null && anaSystemId != 0L) {

                    List<QFilter> qFilterList = new ArrayList<>(1);
                    QFilter filter = new QFilter("analysis_system", "=", anaSystemId);
                    // 计算型分析模型的存储表非空
                    filter.and(new QFilter("tablenumber", "!=", " "));
                    qFilterList.add(filter);

                    // Replaces the whole list filter parameter, so the model list shows only
                    // models of the chosen system, newest first by create time.
                    ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    param.setListFilterParameter(new ListFilterParameter(qFilterList, "createtime desc"));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "FAFRecalcMeasureFormPlugin_1",
                            "macc-faf-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                }
                break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Clearing works as a cascade: a new system empties the model, and a new model empties the
        // periods.
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        if (StringUtils.equals("analysis_system", key)) {
            // 分析体系变化时清空分析模型
            model.setValue("analysismodel", null);
        }
        if (StringUtils.equals("analysismodel", key)) {
            // 分析模型变化时清空期间
            Long modelId = (Long)this.getModel().getValue("analysismodel_id");
            // Returns early when the model id is null or 0, so clearing the model leaves the
            // selected periods in place.
            if (modelId == null || modelId == 0L) {
                return;
            }
            model.setValue("accountperiod", null);
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        IFormView view = getView();
        ProgressBar bar = getControl("progressbarap");
        // The task id comes from the page cache that recalcMeasure filled. The cached status under
        // that id decides which of the three branches runs.
        String taskId = getPageCache().get("syncTaskId");
        String cacheStatusStr = cache.get("FAF|" + taskId);
        // On success the bar is set to 100 and stopped, the close button and finished image are
        // shown, and the cache key is removed.
        if ("recalcSuccess".equals(cacheStatusStr)) {
            progressEvent.setProgress(100);
            changeImage("imageap", staticUrl);
            view.setVisible(true, new String[]{"close"});
            getModel().setValue("statusinfo", ResManager.loadKDString("计算型度量已重算完成。", "FAFRecalcMeasureFormPlugin_3",
                    "macc-faf-formplugin", new Object[0]));
            bar.stop();
            cache.remove("FAF|" + taskId);
        } else {
            // A value starting with "error:" is inserted as it stands, prefix included, into the
            // localized error message, and the bar stops.
            if (StringUtils.isNotEmpty(cacheStatusStr) && cacheStatusStr.startsWith("error:")) {
                changeImage("imageap", staticUrl);
                view.setVisible(true, new String[]{"close"});
                getModel().setValue("statusinfo", String.format(ResManager.loadKDString("计算型度量重算时发生错误：%s",
                        "FAFRecalcMeasureFormPlugin_4", "macc-faf-formplugin", new Object[0]), cacheStatusStr));
                bar.stop();
            } else {
                if (StringUtils.isNotEmpty(cacheStatusStr)) {
                    // Any other non-empty value is read as a percentage. A value that cannot be
                    // parsed leaves percent at 0 and the exception is ignored.
                    float percent = 0.0F;
                    try {
                        percent = Float.parseFloat(cacheStatusStr);
                    } catch (Exception e) {
                    }
                    // Only values below 100 are pushed, so the bar reaches 100 only through the
                    // success branch. A value of "66.7" would show as 66 after the int cast.
                    if (percent < 100.0F) {
                        progressEvent.setProgress((int)percent);
                    }
                    view.setVisible(true, new String[]{"close"});
                }
            }
        }
    }

    private void init() {
        this.getView().setVisible(false, new String[]{FILTER_FLEXPANEL, "progressbarap"});
    }

    private void recalcMeasure(FormParam formParam) {
        // The sets are copied into lists for the period helper. A false result is reported as a
        // closed period, and nothing starts.
        List<Long> orgIdList = new ArrayList<>(formParam.orgIds);
        List<Long> periodIdList = new ArrayList<>(formParam.periodIds);
        if (!PeriodServiceHelper.checkPeriodOrgList(formParam.anaModelId,
                orgIdList, periodIdList, true)) {
            this.getView().showTipNotification(ResManager.loadKDString("期间已关闭，不允许重算。",
                    "FAFRecalcMeasureFormPlugin_6", "macc-faf-formplugin", new Object[0]));
            return;
        }
        // A globally generated id keeps two running dialogs from sharing one cache key. It is
        // stored before the task starts so onProgress can find it.
        Long syncTaskId = DB.genGlobalLongId();
        this.getPageCache().put("syncTaskId", syncTaskId.toString());
        this.changeViewToInitialStart();
        getModel().setValue("statusinfo", ResManager.loadKDString("正在重算中...", "FAFRecalcMeasureFormPlugin_5",
                "macc-faf-formplugin", new Object[0]));
        // Runs the task once on a shared pool with the current request context, so the click
        // returns at once while the work continues.
        ThreadPools.executeOnceIncludeRequestContext("FAFAnalysisModelMakeDataFormPlugin",
                new FAFRecalcMeasureFormPlugin.FAFRecalcMeasureTask(syncTaskId, cache, formParam));
        // The bar starts at 0 after the task is submitted. From then on, progress comes only from
        // the cached values.
        startProgressBar();
    }

    private void changeViewToInitialStart() {
        IFormView view = this.getView();
        view.setVisible(false, new String[]{PARAMETERFLEX});
        view.setVisible(true, new String[]{"progressbarap", FILTER_FLEXPANEL});
        changeImage("imageap", gifUrl);
    }

    private void startProgressBar() {
        ProgressBar progressBar = getControl("progressbarap");
        progressBar.setPercent(0);
        progressBar.start();
    }

    /**
     * Switches the picture by updating the "imageKey" metadata of the given image control.
     */
    private void changeImage(String imageAp, String imageUrl) {
        Map<String, Object> data = new HashMap<>();
        data.put("imageKey", imageUrl);
        this.getView().updateControlMetadata(imageAp, data);
    }


    /**
     * Holds only the task id, the shared cache and the parameter snapshot. All results reach the
     * form through the cache.
     */
    private static class FAFRecalcMeasureTask implements Runnable {

        private static final Log logger = LogFactory.getLog(FAFRecalcMeasureFormPlugin.FAFRecalcMeasureTask.class);
        private Long syncTaskId;
        private DistributeCache cache;
        private FormParam formParam;

        public FAFRecalcMeasureTask(Long syncTaskId, DistributeCache cache, FormParam formParam) {
            this.syncTaskId = syncTaskId;
            this.cache = cache;
            this.formParam = formParam;
        }

        @Override
        public void run() {
            try {
                String tableNumber = formParam.analysisModel.getString("tablenumber");
                String detailEntityNumber = AnalysisModelUtil.buildDetailEntityNumber(tableNumber);
                // The lock is keyed by the model's detail entity number and model id. If it can't
                // be taken within the 10000 wait, the exception is caught below and becomes an
                // error status.
                ModelTaskLock modelTaskLock = ModelTaskLock.create(detailEntityNumber, formParam.anaModelId);
                try {
                    if (!modelTaskLock.tryLock(10000L)) {
                        throw new KDBizException("get model lock fail");
                    }

                    List<Long> periodIds = new ArrayList<>(formParam.periodIds);
                    // Periods are sorted so they are recalculated in ascending id order.
                    Collections.sort(periodIds);

                    int periodCount = periodIds.size();
                    for (int i = 0; i < periodCount; i++) {
                        // Progress is written before each period. Four periods give 0, 25, 50 and
                        // 75, and three give 0, 33 and 66 through integer division. With no
                        // periods the loop is skipped and success is written at once.
                        int progress = i * 100 / periodCount;
                        cache.put("FAF|" + syncTaskId, String.valueOf(progress));

                        // Each period gets a fresh parameter carrying every selected org, so each
                        // run covers all orgs for that single period.
                        DataRecalculateParam param = new DataRecalculateParam();
                        param.getOrgIdSet().addAll(formParam.orgIds);
                        param.setPeriodId(periodIds.get(i));

                        AlgoXRecalculateExecutor executor = new AlgoXRecalculateExecutor(formParam.analysisModel, param);
                        JobSession jobSession = executor.exec();
                        // A null session means there is nothing to commit. Otherwise the commit
                        // waits up to one day before the next period starts.
                        if (jobSession != null) {
                            jobSession.commit(1, TimeUnit.DAYS);
                        }
                    }
                    cache.put("FAF|" + syncTaskId, "recalcSuccess");
                } finally {
                    // The lock is released in finally, so a failure inside any period still frees
                    // the model for other tasks.
                    modelTaskLock.unlock();
                }
            } catch (Exception e) {
                // Any failure, including the lock timeout, is logged, and its message is handed to
                // the data sync util under this task id for onProgress to show.
                logger.error("recalc measure error", e);
                FAFDataSyncUtil.updateCacheErrorMessage(cache, syncTaskId, e.getMessage());
            }
        }
    }

    /**
     * Holds the form selections, resolved once per call to get. A null object stands for a missing
     * selection.
     */
    private static class FormParam {
        private Long anaSystemId;
        private DynamicObject analysisSystem;
        private Long anaModelId;
        private DynamicObject analysisModel;
        private Set<Long> orgIds;
        private Set<Long> periodIds;

        public static FormParam get(IDataModel model) {
            FormParam formParam = new FormParam();

            formParam.anaSystemId = (Long)model.getValue("analysis_system_id");
            // The system and model records are loaded only when an id exists. Otherwise they stay
            // null, which the verify methods take as nothing selected.
            if (formParam.anaSystemId != null) {
                formParam.analysisSystem = BusinessDataServiceHelper.loadSingleFromCache(formParam.anaSystemId, "pa_anasystemsetting");
            }

            formParam.anaModelId = (Long)model.getValue("analysismodel_id");
            if (formParam.anaModelId != null) {
                formParam.analysisModel = BusinessDataServiceHelper.loadSingleFromCache(formParam.anaModelId, "pa_analysismodel");
            }

            MulBasedataDynamicObjectCollection orgDyCol = (MulBasedataDynamicObjectCollection)model.getValue("org");
            // Organization and period ids are read from the multi-select rows into sets, so
            // duplicates merge. An empty selection gives an empty set.
            formParam.orgIds = orgDyCol.stream().map(dy -> dy.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());

            MulBasedataDynamicObjectCollection acPeriodDyCol = (MulBasedataDynamicObjectCollection)model.getValue(KEY_ACCOUNT_PERIOD);
            formParam.periodIds = acPeriodDyCol.stream().map(dy -> dy.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());

            return formParam;
        }

        public boolean verifyParam(IFormView view) {
            // Checks run in order: system, model, enabled flag, new version. Only the first
            // failing check shows its tip.
            if (!this.verifyAnaSystem(view)) {
                return false;
            }
            if (!this.verifyAnaModel(view)) {
                return false;
            }
            // The model counts as enabled only when its "enable" value is exactly "1".
            if (!"1".equals(analysisModel.getString("enable"))) {
                view.showTipNotification(ResManager.loadKDString("所选分析模型已被禁用,请重新选择。",
                        "FAFRecalcMeasureFormPlugin_0", "macc-faf-formplugin", new Object[0]));
                return false;
            }
            // 校验模型是否为新生成版本，是则拦截
            String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(this.anaModelId);
            // A non-empty message from the version check blocks the recalculation and is shown as
            // it is.
            if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                view.showTipNotification(modelNewVersionMsg);
                return false;
            }
            return true;
        }

        public boolean verifyAnaSystem(IFormView view) {
            if (analysisSystem == null) {
                view.showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "FAFRecalcMeasureFormPlugin_1",
                        "macc-faf-formplugin", new Object[0]));
                return false;
            }
            return true;
        }

        public boolean verifyAnaModel(IFormView view) {
            if (analysisModel == null) {
                view.showTipNotification(ResManager.loadKDString("请先录入“分析模型”。", "FAFRecalcMeasureFormPlugin_2",
                        "macc-faf-formplugin", new Object[0]));
                return false;
            }
            return true;
        }
    }
}
