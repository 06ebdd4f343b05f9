/*
 * Wraps the standard batch import with an analysis-model-aware lock and post-processing.
 * importData resolves the analysis model linked to the imported form, derives the org, period and
 * account fields from its dimension entries, and tries a distributed lock keyed by the detail
 * entity number. It then runs the base import. Ids of rows that succeeded are collected by save in
 * successImportIdList, which importData reads after the base import returns. Those rows' org and
 * period values are re-queried to create period control records (for period-form sources) and to
 * submit incremental summary jobs. The lock is released on every early exit, on error, or once the
 * summary jobs are handed off.
 */
package kd.macc.faf.system;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.datasync.exec.AlgoXIncrementSummaryExecutor;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.helper.DLockHelper;
import kd.macc.faf.service.PeriodServiceHelper;
import kd.macc.faf.util.AnalysisModelUtil;

public class FAFAfterSuccessfulImportDataFormPlugin extends BatchImportPlugin {

    public static final Log log = LogFactory.getLog(FAFAfterSuccessfulImportDataFormPlugin.class);

    /**
     * Extra field numbers appended to the re-query select list, only when the list is non-empty.
     */
    private final List<String> otherBaseDimNumberList = new ArrayList<>(4);

    /**
     * 导入成功数据ID
     */
    private List<Long> successImportIdList = null;
    /**
     * Resolved lazily from the entity metadata; while it stays null, save records no ids.
     */
    private Long analysisModelId = null;
    private DynamicObject analysisModelObj = null;
    private String entityNumber = null;
    /**
     * modelOrgField, modelPeriodField and modelAccountField are filled by buildField from the
     * dimension row whose necessity code is ORG, PERIOD or ACCOUNT respectively.
     */
    private String modelOrgField = null;
    private String modelPeriodField = null;
    private String modelAccountField = null;
    private boolean isAccountBaseField = false;
    /**
     * Number of the form the period dimension draws from; it is also passed to
     * batchCreateCtrlRecord as the period type.
     */
    private String periodTypeForm = null;
    /**
     * PERIOD for bd_period or pa_analysisperiod sources, DATE for a source-less DATE dimension;
     * otherwise it stays null, and summaryCalculate then only releases the lock.
     */
    private TimeTypeEnum periodTypeEnum = null;

    /**
     * 是否是会计期间
     */
    private boolean isBasePeriod = true;

    /**
     * Runs the base import under the model lock, then post-processes only the rows save reported
     * as successful; each return path before the summary hand-off force-unlocks the same key it
     * locked.
     */
    @Override
    protected void importData() throws Throwable {
        log.info("FAFAfterSuccessfulImportDataFormPlugin begin build param");
        // Resolved once per plugin instance; later calls reuse the cached id.
        if (analysisModelId == null) {
            analysisModelId = getAnalysisModelIdFromMeta();
        }

        if (analysisModelId != null) {
            analysisModelObj = BusinessDataServiceHelper.loadSingle(analysisModelId, "pa_analysismodel");
            buildField();
            // Without a model id, entityNumber stays null and the lock key is built from null.
            entityNumber = AnalysisModelUtil.buildDetailEntityNumber(analysisModelObj.getString("tablenumber"));
        }


        DLock dLock = null;
        boolean tryLock = false;
        try {
            String lockKey = DLockHelper.getMLockKey(entityNumber);
            dLock = DLock.create(lockKey);
            // A bounded tryLock wait; if it fails, the else branch reports that another task is
            // processing and clears the save API list.
            if (dLock != null && dLock.tryLock(1000)) {
                // 是否存在其他数据处理锁，是就终止数据导入，解锁
                if (DLockHelper.existsMOPLock(analysisModelId)) {
                    DLock.forceUnlock(DLockHelper.getMLockKey(entityNumber));
                    ctx.feedbackProgress(100, null, ResManager.loadKDString("当前分析模型正在进行其他任务的数据处理，目前无法导入数据，请终止任务，稍后再试。", "FAFAfterSuccessfulImportDataFormPlugin_0", "macc-faf-formplugin"));
                    getSaveWebApi().clear();
                    return;
                }
                // Marked only after the conflicting-task check, so the catch block unlocks only
                // once the import has really begun.
                tryLock = true;
                log.info("FAFAfterSuccessfulImportDataFormPlugin begin save data");
                super.importData();
                // No row succeeded, so there is nothing to summarise; the lock is released here
                // because summaryCalculate never runs.
                if (successImportIdList == null || successImportIdList.isEmpty()) {
                    log.info("FAFAfterSuccessfulImportDataFormPlugin no data to save, try to release lock");
                    DLock.forceUnlock(DLockHelper.getMLockKey(entityNumber));
                    return;
                }

                log.info("FAFAfterSuccessfulImportDataFormPlugin begin build period and summary calculate");
                QFilter idFilter = new QFilter("id", "in", successImportIdList);
                // Example: org field "org", period field "period", account field "account" gives
                // "org,period,account", plus any extra dimension numbers.
                String selectFields = modelOrgField + "," + modelPeriodField + "," + modelAccountField;
                if (!otherBaseDimNumberList.isEmpty()) {
                    selectFields = selectFields + "," + String.join(",", otherBaseDimNumberList);
                }
                DynamicObjectCollection successImportData = QueryServiceHelper.query(entityNumber, selectFields, idFilter.toArray());
                if (successImportData == null || successImportData.isEmpty()) {
                    DLock.forceUnlock(DLockHelper.getMLockKey(entityNumber));
                    return;
                }
                // 如果是会计期间，需要补充期间控制记录
                if (isBasePeriod) {
                    supplementPeriodData(successImportData, analysisModelObj, analysisModelId);
                }

                // From here summaryCalculate owns the lock: it passes it to the DATE executor,
                // unlocks after submitting every period, or force-unlocks when the time type is
                // unknown.
                summaryCalculate(successImportData, analysisModelObj, entityNumber, dLock);
            } else {
                ctx.feedbackProgress(100, null, ResManager.loadKDString("当前分析模型正在进行其他任务的数据处理，目前无法导入数据，请终止任务，稍后再试。", "FAFAfterSuccessfulImportDataFormPlugin_0", "macc-faf-formplugin"));
                getSaveWebApi().clear();
            }
        } catch (Exception ex) {
            log.error("FAFAfterSuccessfulImportDataFormPlugin build period or summary calculate error", ex);
            // The lock is released only if this call acquired it and passed the conflict check,
            // then the exception is rethrown unchanged.
            if (dLock != null && tryLock) {
                DLock.forceUnlock(DLockHelper.getMLockKey(entityNumber));
            }
            throw ex;
        }
    }

    /**
     * Delegates saving to the base class, then scans the result data for rows whose "success"
     * reads as true and appends their "id"; the list is created once and grows across repeated
     * save calls. Example: [{success:true,id:101},{success:false,id:102}] adds only 101. Any
     * parsing error is logged and swallowed, so the base result is always returned.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        ApiResult result = super.save(rowdatas, logger);
        try {
            if (analysisModelId != null) {
                Object data = result.getData();
                if (data instanceof List) {
                    List<Map<String, Object>> dataList = (List<Map<String, Object>>) data;
                    if (successImportIdList == null) {
                        successImportIdList = new ArrayList<>(dataList.size());
                    }
                    for (Map<String, Object> dataMap : dataList) {
                        Object success = dataMap.get("success");
                        if (Boolean.parseBoolean(String.valueOf(success))) {
                            // 记录导入成功的数据ID
                            Long dataId = Long.parseLong(String.valueOf(dataMap.get("id")));
                            successImportIdList.add(dataId);
                        }
                    }
                }
            } else {
                log.info("FAFAfterSuccessfulImportDataFormPlugin analysisModelId is empty, can not build successImportIdList");
            }
        } catch (Exception ex) {
            log.error(String.format("FAFAfterSuccessfulImportDataFormPlugin build successImportIdList error, analysisModelId：%d", analysisModelId), ex);
        }
        return result;
    }

    /**
     * Reads the runtime entity metadata of the bill form and parses its root entity's
     * "analysis_model" custom property as a long; it returns null when the metadata, the property
     * map or the property is absent.
     */
    private Long getAnalysisModelIdFromMeta() {
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(getBillFormId(),
                MetaCategory.Entity), MetaCategory.Entity);
        if (entityMetadata != null) {
            Map<String, Object> customProperties = entityMetadata.getRootEntity().getCustomProperties();
            if (customProperties != null) {
                Object analysisModelIdObj = customProperties.get("analysis_model");
                if (analysisModelIdObj != null) {
                    return Long.parseLong(String.valueOf(analysisModelIdObj));
                }
            }
        }
        return null;
    }

    /**
     * Classifies each dimension entry by its necessity code; when several rows share a code, the
     * last one processed wins.
     */
    private void buildField() {
        if (analysisModelObj == null) {
            return;
        }
        DynamicObjectCollection dimensionCol = analysisModelObj.getDynamicObjectCollection("dimension_entry");
        for (DynamicObject dimensionRow : dimensionCol) {
            DynamicObject dimension = dimensionRow.getDynamicObject("dimension");
            if (dimension != null) {
                String field = dimension.getString("number");
                String necessityDim = dimensionRow.getString("necessity_dim");
                DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
                if (DimensionNecessityEnum.ORG.getCode().equals(necessityDim)) {
                    modelOrgField = field;
                } else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessityDim)) {
                    modelPeriodField = field;
                    DynamicObject dimensionSource = dimension.getDynamicObject("dimensionsource");
                    if (dimensionSource != null) {
                        periodTypeForm = dimensionSource.getString("number");
                        log.info(String.format("FAFAfterSuccessfulImportDataFormPlugin periodType：%s", periodTypeForm));
                        // Example: a source form "bd_period" sets PERIOD and keeps isBasePeriod
                        // true; any other source form clears isBasePeriod and leaves the time type
                        // null.
                        if ("bd_period".equals(periodTypeForm) || "pa_analysisperiod".equals(periodTypeForm)) {
                            periodTypeEnum = TimeTypeEnum.PERIOD;
                        } else {
                            isBasePeriod = false;
                        }
                    } else {
                        log.info("FAFAfterSuccessfulImportDataFormPlugin dimensionSource is empty");
                        isBasePeriod = false;
                        if (DimensionTypeEnum.DATE == dimensionType) {
                            periodTypeEnum = TimeTypeEnum.DATE;
                        }
                    }
                } else if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessityDim)) {
                    modelAccountField = field;
                    if (DimensionTypeEnum.DATABASE == dimensionType) {
                        isAccountBaseField = true;
                    }
                } else {
                    if (DimensionTypeEnum.DATABASE == dimensionType) {

                    }
                }
            }
        }
    }

    /**
     * Collects the distinct org ids and either the distinct period ids or the min/max date across
     * the re-queried rows, then submits summary executors and settles the lock.
     */
    private void summaryCalculate(DynamicObjectCollection successImportData, DynamicObject analysisModelObj,
                                  String entityNumber, DLock dLock) {
        log.info("FAFAfterSuccessfulImportDataFormPlugin, algoX summary calculate task begin");
        int size = successImportIdList.size();
        DataSyncParams params = new DataSyncParams();
        Set<Long> orgIdSet = new HashSet<>(size);
        Set<Long> periodIdSet = new HashSet<>(size);
        Date startDate = null;
        Date endDate = null;
        for (DynamicObject importData : successImportData) {
            orgIdSet.add(importData.getLong(modelOrgField));
            if (TimeTypeEnum.PERIOD == periodTypeEnum) {
                periodIdSet.add(importData.getLong(modelPeriodField));
            } else if (TimeTypeEnum.DATE == periodTypeEnum) {
                Date currentDate = importData.getDate(modelPeriodField);
                // Tracks the range in one pass; example dates 3, 1 and 5 give start 1 and end 5.
                if (startDate == null || currentDate.before(startDate)) {
                    startDate = currentDate;
                }
                if (endDate == null || currentDate.after(endDate)) {
                    endDate = currentDate;
                }
            }
        }
        params.setOrgIdSet(orgIdSet);
        if (TimeTypeEnum.PERIOD == periodTypeEnum) {
            params.setTimeType(TimeTypeEnum.PERIOD.getCode());
            params.setPeriodIdSet(periodIdSet);
        } else if (TimeTypeEnum.DATE == periodTypeEnum) {
            params.setTimeType(TimeTypeEnum.DATE.getCode());
            params.setStartDate(startDate);
            params.setEndDate(endDate);
            params.setPeriodIdSet(Collections.emptySet());
        } else {
            DLock.forceUnlock(DLockHelper.getMLockKey(entityNumber));
            return;
        }
        if (TimeTypeEnum.DATE == periodTypeEnum) {
            // One executor covers the whole date range and receives the lock itself.
            AlgoXIncrementSummaryExecutor executor = new AlgoXIncrementSummaryExecutor(analysisModelObj, params);
            executor.asyncCommit(dLock);
        } else {
            // Periods are submitted in ascending id order; the LinkedHashSet keeps that order,
            // e.g. {30, 10, 20} is run as 10, 20, 30.
            Set<Long> sortedPeriodIds = periodIdSet.stream().sorted(Comparator.naturalOrder()).collect(Collectors.toCollection(LinkedHashSet::new));
            for (Long period : sortedPeriodIds) {
                params.setPeriodIdSet(Collections.singleton(period));
                AlgoXIncrementSummaryExecutor executor = new AlgoXIncrementSummaryExecutor(analysisModelObj, params);
                // 模型数据锁在所有期间汇总完后释放
                executor.asyncCommit(null);
            }
            // The lock is released once every period job has been submitted.
            dLock.unlock();
        }

    }

    /**
     * Builds one single-entry org→period map per imported row, keeping duplicates, and passes the
     * list to the period service with the model's analysis system id and the period source form.
     */
    private void supplementPeriodData(DynamicObjectCollection successImportData, DynamicObject analysisModelObj, Long analysisModelId) {
        List<Map<Long, Long>> orgAndPeriodList = new ArrayList<>(successImportData.size());
        for (DynamicObject importData : successImportData) {
            Map<Long, Long> orgPeriodMap = new HashMap<>(1);
            orgPeriodMap.put(importData.getLong(modelOrgField), importData.getLong(modelPeriodField));
            orgAndPeriodList.add(orgPeriodMap);
        }
        log.info(String.format("FAFAfterSuccessfulImportDataFormPlugin whether to add periodClock,orgAndPeriodList：%s",
                JSON.toJSONString(orgAndPeriodList)));
        PeriodServiceHelper.batchCreateCtrlRecord(analysisModelObj.getLong("analysis_system_id"), analysisModelId,
                orgAndPeriodList, periodTypeForm);
    }
}
