/*
 * sync checks the model, its tables, its schemas, closed periods and earlier extraction, then
 * takes the model task lock, saves an execution log whose id becomes the request id, and calls
 * execute. execute deletes earlier rows in scope and runs extract for each schema inside one
 * transaction, then marks completion in the cache, runs the incremental summary and writes the
 * final status. extract reads each source entity's rows, or their entry rows, and buildDetail
 * turns each into one detail row through the dimension, measure and condition rules, which save
 * writes in batches. Per-run state such as the counters, the unmatched tips, the hash dimensions
 * and the mapping index cache lives in instance fields that sync does not reset.
 */
package kd.macc.faf.datasync;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasync.exec.AlgoXIncrementSummaryExecutor;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.DimensionSelectTypeEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.SelectTypeEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.fas.FAFFormulaCalculationDataHelper;
import kd.macc.faf.fas.FAFIndexBusinessHelper;
import kd.macc.faf.lock.ModelTaskLock;
import kd.macc.faf.model.impl.IDataMapEntry;
import kd.macc.faf.service.PeriodServiceHelper;
import kd.macc.faf.util.AnalysisModelHashUtil;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.CalculateUtils;
import kd.macc.faf.util.ScriptBuilder;
import kd.macc.faf.util.ScriptEngine;

/**
 * 数据获取：按分析模型的同步数据方案（pa_syncdataschema），把各数据源实体对象中的数据映射为模型明细数据，
 * 只取所选组织、期间（或日期区间）的数据，写入模型明细表，再增量汇总到模型汇总表
 * <p>在当前进程中执行，持有模型任务锁。进度与结果按请求ID写入缓存（FAF|请求ID）：取数完成为 true，全部完成为
 * summarySuccess，有数据找不到映射关系时为“success:说明”（组织、期间的映射缺失另记于 FAF|请求IDshowView），出错为“error:信息”。
 * 重新取数时先删除该范围内原先从这些数据源获取的明细数据，删除与取数在同一事务中，取数出错时回滚。</p>
 */
public class SyncDataExecutor {
    private static final Log logger = LogFactory.getLog(SyncDataExecutor.class);

    /**
     * These are the codes sync returns in ErrorCode; the two confirm codes ask the caller for a
     * yes/no or an acknowledgement rather than reporting a failure.
     */
    private static final String CODE_SUCCESS = "success";
    private static final String CODE_ERROR = "error";
    private static final String CODE_CONFIRM_YES_NO = "TO_CONFIRM_YesNo";
    private static final String CODE_CONFIRM_OK = "TO_CONFIRM_OK";
    private static final String ENTITY_SCHEMA = "pa_syncdataschema";
    private static final String ENTITY_EXECUTION_LOG = "pa_executionlog";
    private static final String ENTITY_MAPPING = "pa_mappingrelationship";
    private static final String ENTITY_ASSISTANTDATA = "bos_assistantdata_detail";
    /**
     * This detail field holds the source entity number; extractedFilters uses it to find earlier
     * extracted rows, and buildDetail stamps it on each new row.
     */
    private static final String FIELD_SOURCE_FORM = "sourceformid";
    /**
     * Date dimension values are parsed with this pattern in member, and text formats dates with it
     * to build mapping keys.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd";
    /**
     * Initial value written to both datastatus and collectstatus of each new detail row.
     */
    private static final String STATUS_ORIGINAL = "0";
    /**
     * Detail rows are saved once this many have built up, and the remainder is saved after each
     * schema.
     */
    private static final int BATCH_SIZE = 5000;

    private final Object modelPk;
    private final DataExtractingDTO param;
    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);
    /**
     * Stays null until sync saves the execution log; the catch block uses this to tell whether a
     * failure can be reported through the cache.
     */
    private String requestId;

    private DataSyncModel model;
    private String detailEntity;
    /**
     * Null when the detail table has no dimension hash, in which case buildDetail does not set
     * dimhash.
     */
    private List<String> hashDimensions;
    private Long execLogId;
    /**
     * One timestamp shared by all rows of a run, set in execute before extraction.
     */
    private Date now;
    /**
     * The counters and tips build up over all schemas of a run and are not reset by sync.
     */
    private int savedCount;
    private int skippedCount;
    /**
     * Insertion-ordered and deduplicated, so a repeated missing org or period key appears once in
     * the showView message.
     */
    private final Set<String> unmatchedTips = new LinkedHashSet<>();
    // 映射关系ID|目标维度 -> (源维度值 -> 目标维度值)
    private final Map<String, Map<List<String>, Object>> mappingIndexes = new HashMap<>();

    /**
     * @param modelPk 分析模型ID
     * @param param 取数参数
     */
    public SyncDataExecutor(Object modelPk, DataExtractingDTO param) {
        this.modelPk = modelPk;
        this.param = param;
    }

    /**
     * 本次取数的请求ID（执行日志ID），用于读取缓存中的进度与结果；未执行时为null
     */
    public String getRequestId() {
        return requestId;
    }

    /**
     * 校验并执行取数
     * @return 结果：success 已执行（结果见缓存）；TO_CONFIRM_YesNo 所选范围已取过数，确认后以强制补采重新执行；
     * TO_CONFIRM_OK 模型正被其他任务占用；error 不能执行，信息为原因
     */
    public ErrorCode sync() {
        model = BusinessDynamicObjectFactory.createDataSyncModel(modelPk);
        if (model == null) {
            return error(ResManager.loadKDString("分析模型不存在或已删除。", "SyncDataExecutor_0", "macc-faf-formplugin", new Object[0]));
        }
        String tableNumber = model.getDataEntity().getString("tablenumber");
        // A blank table number leaves detailEntity null, which the next check reports as a missing
        // data table.
        detailEntity = StringUtils.isBlank(tableNumber) ? null : AnalysisModelUtil.buildDetailEntityNumber(tableNumber);
        // Both the detail table and the model's own entity must exist as metadata before any data
        // is read.
        if (detailEntity == null || !MetadataDao.checkNumber(detailEntity) || !MetadataDao.checkNumber(model.getEntitynumber())) {
            return error(ResManager.loadKDString("同步数据前请先创建数据表。", "SyncDataExecutor_1", "macc-faf-formplugin", new Object[0]));
        }
        Long modelId = FAFUtils.toLongPkvalue(model.getDataEntity().getPkValue());
        // Every sync data schema bound to the model is used; the map values are copied into a list
        // so they can be iterated more than once.
        List<DynamicObject> schemas = new ArrayList<>(BusinessDataServiceHelper.loadFromCache(ENTITY_SCHEMA,
                new QFilter("analysismodel", "=", modelId).toArray()).values());
        if (schemas.isEmpty()) {
            return error(ResManager.loadKDString("分析模型没有同步数据方案，请先设置同步数据方案。", "SyncDataExecutor_2", "macc-faf-formplugin", new Object[0]));
        }
        // A null org set is treated as empty, and an empty set applies no org restriction later.
        List<Long> orgIds = param.getOrgIdSet() == null ? Collections.emptyList() : new ArrayList<>(param.getOrgIdSet());
        List<Long> periodIds = isByPeriod() ? new ArrayList<>(param.getPeriodIdSet()) : Collections.emptyList();
        // Only period-based requests are checked, and a false result stops the run before anything
        // is locked or deleted.
        if (isByPeriod() && !PeriodServiceHelper.checkPeriodOrgList(modelId, orgIds, periodIds, true)) {
            return error(ResManager.loadKDString("期间已关闭，不允许取数。", "SyncDataExecutor_3", "macc-faf-formplugin", new Object[0]));
        }
        // The same filters serve the existence check below and the delete in execute, so the rows
        // the user confirms overwriting are exactly the rows removed.
        QFilter[] extracted = extractedFilters(schemas);
        // A single existing row in scope is enough to trigger the yes/no confirmation, unless the
        // request is forced.
        if (!param.isForce() && QueryServiceHelper.queryOne(detailEntity, "id", extracted) != null) {
            return new ErrorCode(CODE_CONFIRM_YES_NO, ResManager.loadKDString("所选组织和期间已获取过数据，重新获取将覆盖原先获取的数据，是否继续？",
                    "SyncDataExecutor_4", "macc-faf-formplugin", new Object[0]));
        }
        ModelTaskLock lock = ModelTaskLock.create(detailEntity, modelId);
        // tryLock(0) does not wait: a busy model returns the OK confirmation code at once, and
        // nothing is written.
        if (!lock.tryLock(0)) {
            return new ErrorCode(CODE_CONFIRM_OK, ResManager.loadKDString("分析模型正在执行其他数据任务，请稍后再试。",
                    "SyncDataExecutor_5", "macc-faf-formplugin", new Object[0]));
        }
        try {
            DynamicObject execLog = BusinessDataServiceHelper.newDynamicObject(ENTITY_EXECUTION_LOG);
            execLog.set("analysis_model", modelId);
            // The execution log is saved first so its generated id can serve as the request id and
            // be stamped on every detail row as execlogid.
            SaveServiceHelper.save(new DynamicObject[]{execLog});
            execLogId = FAFUtils.toLongPkvalue(execLog.getPkValue());
            requestId = String.valueOf(execLogId);
            logger.info(String.format("SyncDataExecutor model %s, request %s, exec type %s, force %s", modelId, requestId,
                    param.getTaskExecType(), param.isForce()));
            // Period control records for the selected orgs and periods are created only on
            // period-based runs, and before extraction.
            if (isByPeriod()) {
                PeriodServiceHelper.batchCreateCtrlRecord(FAFUtils.toLongPkvalue(model.getDataEntity().get("analysis_system_id")),
                        modelId, orgIds, periodIds, param.getPeriodBaseData());
            }
            execute(schemas, extracted);
        } catch (RuntimeException e) {
            logger.error("SyncDataExecutor error, model: " + modelId, e);
            // Before the log exists there is no cache key, so the error is returned directly;
            // after that, the error goes to the cache and sync still returns success, leaving the
            // caller to read the outcome by request id.
            if (requestId == null) {
                return error(e.getMessage());
            }
            FAFDataSyncUtil.updateCacheErrorMessage(cache, execLogId, e.getMessage());
        } finally {
            // Released whether extraction succeeded or failed.
            lock.unlock();
        }
        return new ErrorCode(CODE_SUCCESS, "");
    }

    private static ErrorCode error(String message) {
        return new ErrorCode(CODE_ERROR, message);
    }

    private boolean isByPeriod() {
        // Period mode also needs a period set; when neither mode holds, no time filter or time
        // scope check is applied.
        return TimeTypeEnum.PERIOD.getCode().equals(param.getTimeType()) && param.getPeriodIdSet() != null;
    }

    private boolean isByDate() {
        // Date mode needs both bounds; the end date is exclusive in extractedFilters and inScope.
        return TimeTypeEnum.DATE.getCode().equals(param.getTimeType()) && param.getStartDate() != null && param.getEndDate() != null;
    }

    // 所选范围内原先从这些同步方案的数据源获取的明细数据
    private QFilter[] extractedFilters(List<DynamicObject> schemas) {
        // Collects the source entity numbers of all schemas; schemas whose data source has no
        // entity are left out, so their earlier rows are neither found nor deleted.
        Set<String> sourceEntities = schemas.stream().map(s -> BusinessDynamicObjectFactory.createDataSource(s.get("datasource_id")))
                .filter(s -> s != null && StringUtils.isNotBlank(s.getEntityNumber())).map(DataSource::getEntityNumber)
                .collect(Collectors.toSet());
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter(FIELD_SOURCE_FORM, "in", sourceEntities));
        String orgDim = param.getOrgDimNumber();
        // The org filter is added only when an org dimension is known and orgs were selected; an
        // empty selection means all orgs.
        if (orgDim != null && param.getOrgIdSet() != null && !param.getOrgIdSet().isEmpty()) {
            filters.add(new QFilter(orgDim, "in", param.getOrgIdSet()));
        }
        String periodDim = param.getPeriodDimNumber();
        if (periodDim != null && isByPeriod()) {
            filters.add(new QFilter(periodDim, "in", param.getPeriodIdSet()));
        } else if (periodDim != null && isByDate()) {
            filters.add(new QFilter(periodDim, ">=", param.getStartDate()));
            filters.add(new QFilter(periodDim, "<", param.getEndDate()));
        }
        return filters.toArray(new QFilter[0]);
    }

    private void execute(List<DynamicObject> schemas, QFilter[] extracted) {
        String cacheKey = FAFDataSyncUtil.getCacheKey(requestId);
        // Delete and extraction share one transaction; a runtime failure marks it for rollback and
        // is rethrown, so the earlier rows survive a failed extraction.
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete(detailEntity, extracted);
                // Hash dimensions are looked up once per run, and only when the detail table
                // carries a dimension hash.
                hashDimensions = AnalysisModelHashUtil.isModelContainsDimHash(detailEntity)
                        ? AnalysisModelHashUtil.queryModelHashDimension(model.getDataEntity()) : null;
                now = new Date();
                for (DynamicObject schema : schemas) {
                    extract(schema);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        // Written after the transaction scope closes, marking extraction done before the summary
        // starts.
        cache.put(cacheKey, "true");

        // The summary gets its own scope object built from the request.
        DataSyncParams params = new DataSyncParams();
        params.setOrgIdSet(param.getOrgIdSet());
        params.setTimeType(param.getTimeType());
        params.setPeriodIdSet(param.getPeriodIdSet());
        params.setStartDate(param.getStartDate());
        // 汇总的结束日期含当天，取数的结束日期不含
        params.setEndDate(param.getEndDate() == null ? null : new Date(param.getEndDate().getTime() - 1));
        // The summary runs in this thread with no data lock to release; an exception from it
        // propagates to the catch in sync, which reports it through the cache.
        new AlgoXIncrementSummaryExecutor(model.getDataEntity(), params).asyncCommit(null);

        // Missing org or period mappings are reported under a separate key with a showView prefix,
        // joined by full-width semicolons.
        if (!unmatchedTips.isEmpty()) {
            cache.put(cacheKey + "showView", "showView:" + String.join("；", unmatchedTips));
        }
        // Example: 120 rows saved and 3 without a mapping give the success message with 120 and 3;
        // with no skipped rows the status is summarySuccess, even if nothing was saved.
        cache.put(cacheKey, skippedCount == 0 ? "summarySuccess" : "success:" + String.format(ResManager.loadKDString(
                "已获取%1$s条数据，%2$s条数据找不到映射关系未获取。", "SyncDataExecutor_6", "macc-faf-formplugin", new Object[0]),
                savedCount, skippedCount));
    }

    // 按一个同步方案取数：数据源的每行（映射用到分录字段时为每个分录行）生成一行明细
    private void extract(DynamicObject schema) {
        // A schema whose data source has no existing entity is skipped without error.
        DataSource dataSource = BusinessDynamicObjectFactory.createDataSource(schema.get("datasource_id"));
        String entity = dataSource == null ? null : dataSource.getEntityNumber();
        if (StringUtils.isBlank(entity) || !MetadataDao.checkNumber(entity)) {
            logger.info("SyncDataExecutor skips schema without entity data source: " + schema.getPkValue());
            return;
        }
        MainEntityType sourceType = EntityMetadataCache.getDataEntityType(entity);
        MainEntityType detailType = EntityMetadataCache.getDataEntityType(detailEntity);
        // 映射转换的维度最后取值，其源维度可先取得
        List<DynamicObject> dimRows = schema.getDynamicObjectCollection("dimensionmapentry").stream()
                .filter(row -> row.getDynamicObject("dimension") != null)
                .sorted((a, b) -> Boolean.compare(isMapping(a), isMapping(b))).collect(Collectors.toList());
        // Dimension-level conditions are compiled against the detail entity type, because
        // buildDetail evaluates them on the finished detail row.
        List<IDataMapEntry<List<String>, String>> conditions = new ArrayList<>();
        for (DynamicObject row : dimRows) {
            FilterCondition condition = filterCondition(row.getString("dimconditionval_tag"));
            if (condition != null) {
                conditions.add(new ScriptBuilder(detailType, condition).buildScript());
            }
        }
        // mappingDims lists the dimension numbers filled by mapping, which buildDetail leaves out
        // of its first scope check because they are still empty at that point.
        Source source = new Source(entity, sourceType, entryOf(sourceType, schema), dimRows.stream().filter(SyncDataExecutor::isMapping)
                .map(row -> row.getDynamicObject("dimension").getString("number")).collect(Collectors.toSet()));
        List<DynamicObject> batch = new ArrayList<>(BATCH_SIZE);
        // Source rows are limited only by the data source's own entity filter; org and period
        // scope is applied per row in buildDetail.
        for (DynamicObject row : BusinessDataServiceHelper.loadFromCache(entity, sourceFilters(dataSource, sourceType)).values()) {
            // One Source object is reused: row and entryRow are overwritten for each record before
            // buildDetail reads them.
            source.row = row;
            // Without an entry field, a single null entry row makes each header row yield exactly
            // one detail.
            Collection<DynamicObject> entryRows = source.entry == null ? Collections.singletonList(null)
                    : row.getDynamicObjectCollection(source.entry);
            for (DynamicObject entryRow : entryRows) {
                source.entryRow = entryRow;
                DynamicObject detail = buildDetail(dimRows, schema.getDynamicObjectCollection("measuremapentry"), source, conditions);
                // Null means the row was out of scope, failed a condition or had no mapping.
                if (detail != null) {
                    batch.add(detail);
                }
                if (batch.size() >= BATCH_SIZE) {
                    save(batch);
                }
            }
        }
        // Flushes the remainder of this schema's rows.
        save(batch);
    }

    private void save(List<DynamicObject> batch) {
        SaveServiceHelper.save(batch.toArray(new DynamicObject[0]));
        // savedCount counts the rows handed to save across every schema of the run.
        savedCount += batch.size();
        batch.clear();
    }

    private static boolean isMapping(DynamicObject dimRow) {
        return DimensionSelectTypeEnum.MAPPING_RELATION.getCode().equals(dimRow.getString("dimensionselecttype"));
    }

    // 数据源的过滤条件
    private static QFilter[] sourceFilters(DataSource dataSource, MainEntityType sourceType) {
        // When the data source has no filter rows, all of its rows are read.
        FilterCondition condition = filterCondition(dataSource.getDataEntity().getString("entityfilter_tag"));
        if (condition == null) {
            return new QFilter[0];
        }
        FilterBuilder builder = new FilterBuilder(sourceType, condition, true);
        builder.buildFilter(false);
        return builder.getQFilter() == null ? new QFilter[0] : builder.getQFilter().toArray();
    }

    private static FilterCondition filterCondition(String json) {
        FilterCondition condition = StringUtils.isBlank(json) ? null : SerializationUtils.fromJsonString(json, FilterCondition.class);
        // Blank JSON, a null result or an empty filter row list all yield null, which callers
        // treat as no condition.
        return condition == null || condition.getFilterRow() == null || condition.getFilterRow().isEmpty() ? null : condition;
    }

    // 映射用到的分录：首个“分录标识.字段标识”形式的数据源字段所在分录，没有时为null
    private static String entryOf(MainEntityType sourceType, DynamicObject schema) {
        // Fields are checked in this order: the dimension fields, then each measure row's measure
        // field and dimension measure field.
        List<String> fields = new ArrayList<>();
        schema.getDynamicObjectCollection("dimensionmapentry").forEach(row -> fields.add(row.getString("dimensionfield")));
        schema.getDynamicObjectCollection("measuremapentry").forEach(row -> {
            fields.add(row.getString("measurefield"));
            fields.add(row.getString("dimmeasurefield"));
        });
        for (String field : fields) {
            int dot = field == null ? -1 : field.indexOf('.');
            // Example: 'billentry.qty' returns 'billentry' when billentry is an entry property of
            // the source type; 'customer.name' is passed over when customer is not an entry; dot >
            // 0 ignores a leading dot.
            if (dot > 0 && sourceType.getProperty(field.substring(0, dot)) instanceof EntryProp) {
                return field.substring(0, dot);
            }
        }
        return null;
    }

    private DynamicObject buildDetail(List<DynamicObject> dimRows, Collection<DynamicObject> measureRows, Source source,
                                      List<IDataMapEntry<List<String>, String>> conditions) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(detailEntity);
        // checked makes the partial scope test run once, at the first mapped dimension, when every
        // non-mapped dimension has already been filled because of the sort in extract.
        boolean checked = false;
        for (DynamicObject row : dimRows) {
            DynamicObject dimension = row.getDynamicObject("dimension");
            String selectType = row.getString("dimensionselecttype");
            Object value;
            // Default value dimensions take the configured member for every row.
            if (DimensionSelectTypeEnum.DEFAULT_VALUE.getCode().equals(selectType)) {
                value = member(dimension, row.getString("dimdefaultvalue"));
            } else if (isMapping(row)) {
                // 映射转换前先按已得的维度判断范围，范围外的数据不计入找不到映射关系的数据
                if (!checked && !inScope(detail, source.mappingDims)) {
                    // Example: org comes from a field and period from a mapping; a row outside the
                    // selected orgs returns here and is not counted as skipped.
                    return null;
                }
                checked = true;
                value = mappingValue(row, dimension, detail, source);
                if (value == Source.NOT_FOUND) {
                    // A missing mapping drops the row and counts it, whereas a null mapping
                    // relationship returns null and only leaves the dimension empty.
                    skippedCount++;
                    return null;
                }
            } else {
                // Field dimensions take the raw source value, without conversion through member.
                value = source.value(row.getString("dimensionfield"));
            }
            detail.set(dimension.getString("number"), value);
        }
        // Full scope test now that every dimension has its value.
        if (!inScope(detail, Collections.emptySet())) {
            return null;
        }
        // Measure rows without a measure are ignored.
        for (DynamicObject row : measureRows) {
            DynamicObject measure = row.getDynamicObject("measure");
            if (measure != null) {
                detail.set(measure.getString("number"), measureValue(row, source));
            }
        }
        // Every dimension condition must hold; fields are read from the detail row itself, with
        // 'field.property' reaching into base data.
        for (IDataMapEntry<List<String>, String> condition : conditions) {
            if (!test(condition, field -> Source.value(detail, null, null, field))) {
                return null;
            }
        }
        set(detail, FIELD_SOURCE_FORM, source.entity);
        set(detail, "sourcebillid", source.row.getPkValue());
        set(detail, "execlogid", execLogId);
        set(detail, "subexeclogid", 0L);
        set(detail, "execparentbillid", 0L);
        set(detail, "createstamp", now.getTime());
        set(detail, "createtime", now);
        set(detail, "datastatus", STATUS_ORIGINAL);
        set(detail, "collectstatus", STATUS_ORIGINAL);
        if (hashDimensions != null) {
            detail.set("dimhash", AnalysisModelHashUtil.calculateDimHash(detail, hashDimensions));
        }
        return detail;
    }

    private static void set(DynamicObject row, String field, Object value) {
        // Bookkeeping fields are set only if the detail entity defines them, so tables without
        // some of them still save.
        if (row.getDataEntityType().getProperty(field) != null) {
            row.set(field, value);
        }
    }

    // 明细是否在所选组织、期间（或日期区间）内，不判断尚未取值的维度
    private boolean inScope(DynamicObject detail, Set<String> pendingDims) {
        // Only dimensions not in pendingDims are tested; an empty set tests org and period fully.
        String orgDim = param.getOrgDimNumber();
        if (orgDim != null && !pendingDims.contains(orgDim) && param.getOrgIdSet() != null && !param.getOrgIdSet().isEmpty()
                && !param.getOrgIdSet().contains(FAFUtils.toLongPkvalue(detail.get(orgDim)))) {
            return false;
        }
        // If the period dimension is still pending, it is not tested and the result depends on org
        // alone.
        String periodDim = pendingDims.contains(param.getPeriodDimNumber()) ? null : param.getPeriodDimNumber();
        Object period = periodDim == null ? null : detail.get(periodDim);
        if (periodDim != null && isByPeriod()) {
            // Period mode compares the period's id with the selected set.
            return param.getPeriodIdSet().contains(FAFUtils.toLongPkvalue(period));
        }
        if (periodDim != null && isByDate()) {
            // Date mode accepts start <= date < end; a value that is not a Date is out of scope.
            return period instanceof Date && !((Date) period).before(param.getStartDate()) && ((Date) period).before(param.getEndDate());
        }
        return true;
    }

    // 维度成员：基础资料（含期间）、辅助资料为其数据，日期为日期，其余为文本
    private static Object member(DynamicObject dimension, Object value) {
        // Blank values become null rather than a member.
        if (value == null || StringUtils.isBlank(value.toString())) {
            return null;
        }
        DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
        // Date members must be in yyyy-MM-dd form; anything else throws with the dimension name
        // and value, and the exception rolls back the whole extraction.
        if (type == DimensionTypeEnum.DATE) {
            try {
                return new SimpleDateFormat(DATE_PATTERN).parse(value.toString());
            } catch (ParseException e) {
                throw new KDBizException(String.format(ResManager.loadKDString("维度“%1$s”的值“%2$s”不是日期。", "SyncDataExecutor_7",
                        "macc-faf-formplugin", new Object[0]), dimension.getString("name"), value));
            }
        }
        // Types other than base data, period and assistant data are stored as text.
        if (type != DimensionTypeEnum.DATABASE && type != DimensionTypeEnum.PERIOD && type != DimensionTypeEnum.ASSISTANTDATA) {
            return value.toString();
        }
        String entity = type == DimensionTypeEnum.ASSISTANTDATA ? ENTITY_ASSISTANTDATA
                : String.valueOf(dimension.getDynamicObject("dimensionsource").getPkValue());
        // The lookup key is a Long when the dimension's primary key type is Long, and the text
        // otherwise.
        Object pk = Long.class.equals(FAFIndexBusinessHelper.getDimensionPrimaryKeyType(dimension)) ? FAFUtils.toLongPkvalue(value) : value.toString();
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entity);
    }

    // 映射转换：按映射关系由源维度的值得到本维度的值。源维度为其他维度时取明细中已得的值；为本维度或明细没有的维度时，
    // 取本行的数据源维度字段，未设时取数据源的同名字段
    private Object mappingValue(DynamicObject row, DynamicObject dimension, DynamicObject detail, Source source) {
        DynamicObject mapping = row.getDynamicObject("mappingrelationship");
        if (mapping == null) {
            // Without a mapping relationship, the dimension is left empty and the row is kept.
            return null;
        }
        // Reloads the full mapping so its source dimensions and entries are available.
        mapping = BusinessDataServiceHelper.loadSingleFromCache(mapping.getPkValue(), ENTITY_MAPPING);
        List<String> sourceDims = mapping.getDynamicObjectCollection("sourcedim").stream()
                .map(d -> d.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toList());
        String number = dimension.getString("number");
        DynamicObject finalMapping = mapping;
        // The index is built once per mapping and target dimension in a run: each entry's source
        // values, in sourcedim order and converted by text, map to this dimension's target value,
        // and entries missing either JSON are left out.
        Map<List<String>, Object> index = mappingIndexes.computeIfAbsent(mapping.getPkValue() + "|" + number, k -> {
            Map<List<String>, Object> targets = new HashMap<>();
            for (DynamicObject entry : finalMapping.getDynamicObjectCollection("entryentity")) {
                JSONObject sourceValues = JSON.parseObject(entry.getString("sourcedimtext"));
                JSONObject targetValues = JSON.parseObject(entry.getString("targetdimtext"));
                if (sourceValues != null && targetValues != null) {
                    // A later entry with the same source key replaces an earlier one; a target
                    // JSON without this dimension stores null.
                    targets.put(sourceDims.stream().map(d -> text(sourceValues.get(d))).collect(Collectors.toList()), targetValues.get(number));
                }
            }
            return targets;
        });
        // When the row names a field, that field is read for every source dimension taken from the
        // source row.
        String field = StringUtils.isNotBlank(row.getString("dimensionfield")) ? row.getString("dimensionfield") : null;
        // Example: sourcedim [org, account] for target costcenter; org is already on the detail,
        // so its id is used, and account is read from the source, giving a key such as ['100',
        // '6001'].
        List<String> key = sourceDims.stream().map(d -> text(!d.equals(number) && detail.getDataEntityType().getProperty(d) != null
                ? detail.get(d) : source.value(field == null ? d : field))).collect(Collectors.toList());
        if (!index.containsKey(key)) {
            // Only org and period misses are listed for the showView message; misses on other
            // dimensions are only counted.
            if (number.equals(param.getOrgDimNumber()) || number.equals(param.getPeriodDimNumber())) {
                unmatchedTips.add(dimension.getString("name") + "：" + String.join(",", key));
            }
            return Source.NOT_FOUND;
        }
        // A key that maps to null gives null through member, so the row is kept with the dimension
        // empty.
        return member(dimension, index.get(key));
    }

    /**
     * Base data becomes its pk text, dates become yyyy-MM-dd and null becomes the empty string, so
     * keys compare with the JSON text in the mapping entries.
     */
    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(DATE_PATTERN).format((Date) value);
        }
        return value == null ? "" : value.toString();
    }

    // 度量值：数据源度量字段、辅助核算度量字段，或按取数规则（首个条件成立的取值公式）
    private static BigDecimal measureValue(DynamicObject row, Source source) {
        String selectType = row.getString("selecttype");
        // A plain selection reads the measure field, or the dimension measure field for that
        // select type; values that are not numbers count as zero.
        if (!SelectTypeEnum.CONDITION.getCode().equals(selectType)) {
            return decimal(source.value(row.getString(SelectTypeEnum.DIMMEASURE.getCode().equals(selectType) ? "dimmeasurefield" : "measurefield")));
        }
        String tag = row.getString("condition_tag");
        CRValByConditions conditions = StringUtils.isBlank(tag) ? null : SerializationUtils.fromJsonString(tag, CRValByConditions.class);
        // Items are tried in order, and the first whose condition holds, or that has no condition,
        // decides the value.
        for (Map<String, String> item : conditions == null ? Collections.<Map<String, String>>emptyList() : conditions.getItems()) {
            String condition = item.get("condition");
            FilterCondition filter = StringUtils.isBlank(condition) ? null
                    : filterCondition(JSON.toJSONString(JSON.parseObject(condition).get("filterCondition")));
            if (filter != null) {
                // The condition script is compiled against the source entity type and evaluated on
                // the current source row.
                if (!test(new ScriptBuilder(source.type, filter).buildScript(), source::value)) {
                    continue;
                }
            }
            String formula = item.get("formula");
            CRFormula crFormula = StringUtils.isBlank(formula) ? null : SerializationUtils.fromJsonString(formula, CRFormula.class);
            // A matched item with no expression yields zero, and later items are not tried.
            if (crFormula == null || StringUtils.isBlank(crFormula.getExpression())) {
                return BigDecimal.ZERO;
            }
            // The mapper given to CalculateUtils.format wraps each name in brackets; during
            // evaluation a numeric name such as '12.5' is a constant, and any other name is read
            // from the source row as a number.
            BigDecimal value = FAFFormulaCalculationDataHelper.evaluate(CalculateUtils.format(crFormula.getExpression(), f -> "[" + f + "]"),
                    f -> f.matches("\\d+(\\.\\d+)?") ? new BigDecimal(f) : decimal(source.value(f)));
            return value == null ? BigDecimal.ZERO : value;
        }
        // Zero when no item matched or the rule has no items.
        return BigDecimal.ZERO;
    }

    private static BigDecimal decimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Other Number types go through their string form; anything else, including numeric text,
        // gives zero.
        return value instanceof Number ? new BigDecimal(value.toString()) : BigDecimal.ZERO;
    }

    // 条件是否成立：条件脚本的参数为其字段（基础资料的属性为 字段.属性）的值
    private static boolean test(IDataMapEntry<List<String>, String> script, Function<String, Object> values) {
        // Each field the script declares is bound to its value.
        Map<String, Object> parameters = new HashMap<>(script.getKey().size());
        for (String field : script.getKey()) {
            parameters.put(field, values.apply(field));
        }
        // Only a Boolean true result passes; null or non-boolean results fail.
        return Boolean.TRUE.equals(ScriptEngine.getEngine().runScript(script.getValue(), parameters));
    }

    // 同步方案的数据源及正在读取的行
    private static final class Source {
        // 映射关系中找不到对应值
        static final Object NOT_FOUND = new Object();

        final String entity;
        final MainEntityType type;
        final String entry;
        // 映射转换取值的维度
        final Set<String> mappingDims;
        /**
         * extract moves these along before each buildDetail call; entryRow is null when no entry
         * is used.
         */
        DynamicObject row;
        DynamicObject entryRow;

        Source(String entity, MainEntityType type, String entry, Set<String> mappingDims) {
            this.entity = entity;
            this.type = type;
            this.entry = entry;
            this.mappingDims = mappingDims;
        }

        Object value(String path) {
            return value(row, entryRow, entry, path);
        }

        // 字段值：“分录.字段”取自分录行，“基础资料.属性”取基础资料的属性
        static Object value(DynamicObject row, DynamicObject entryRow, String entry, String path) {
            if (StringUtils.isBlank(path)) {
                return null;
            }
            DynamicObject owner = row;
            String rest = path;
            // A path goes to the entry row only when it starts with the entry name followed by a
            // dot.
            if (entry != null && path.startsWith(entry + ".")) {
                owner = entryRow;
                rest = path.substring(entry.length() + 1);
            }
            int dot = rest.indexOf('.');
            // An unknown property gives null instead of an error.
            Object value = owner == null || !owner.containsProperty(dot < 0 ? rest : rest.substring(0, dot))
                    ? null : owner.get(dot < 0 ? rest : rest.substring(0, dot));
            // Example: with entry 'billentry', 'billentry.material.number' reads material from the
            // entry row and then its number; a value that is not base data is returned as read,
            // even when the path has a dot.
            return dot > 0 && value instanceof DynamicObject ? ((DynamicObject) value).get(rest.substring(dot + 1)) : value;
        }
    }
}
