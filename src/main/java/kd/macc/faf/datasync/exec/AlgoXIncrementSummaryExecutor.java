/*
 * Summarizing runs in the calling thread. summarize loads the in-scope detail rows whose data
 * status is not an off status, groups them by the list of all dimension values, and matches each
 * group to the in-scope summary row with the same key. Matched rows get their ordinary measures
 * replaced by the group sums, groups without a match get a new summary row, and summary rows left
 * with no group are deleted. Each detail whose summaryid differs from its group's summary is
 * relinked, and all such details are saved together at the end.
 */
package kd.macc.faf.datasync.exec;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.enums.DataStatusEnum;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.CRC32CodeUtils;

/**
 * 增量汇总：把范围内（组织、期间或日期区间）未剔除的明细数据按全部维度汇总普通度量，写入汇总表，
 * 并在明细上记下所属汇总数据（summaryid）
 * <p>范围内的汇总数据按维度组合重算：已有的更新度量，新的组合新增，不再有明细的删除。</p>
 */
public class AlgoXIncrementSummaryExecutor {
    private static final Log logger = LogFactory.getLog(AlgoXIncrementSummaryExecutor.class);

    /**
     * Marks rows produced by summarizing.
     */
    private static final String COLLECTSTATUS_SUMMARY = "1";
    private static final String DATASTATUS_ORIGINAL = "0";

    private final DynamicObject analysisModel;
    private final DataSyncParams params = new DataSyncParams();

    /**
     * @param analysisModel 分析模型（含维度、度量分录）
     * @param params 汇总范围，构造时复制，之后修改不影响本次汇总
     */
    public AlgoXIncrementSummaryExecutor(DynamicObject analysisModel, DataSyncParams params) {
        this.analysisModel = analysisModel;
        this.params.setOrgIdSet(params.getOrgIdSet() == null ? null : new HashSet<>(params.getOrgIdSet()));
        this.params.setTimeType(params.getTimeType());
        this.params.setPeriodIdSet(params.getPeriodIdSet() == null ? null : new HashSet<>(params.getPeriodIdSet()));
        this.params.setStartDate(params.getStartDate());
        this.params.setEndDate(params.getEndDate());
    }

    /**
     * 提交增量汇总：在当前进程中执行，出错时记下日志后抛出；结束后（无论成败）释放模型数据锁
     * @param dLock 导入、取数时持有的模型数据锁，可为null
     */
    public void asyncCommit(DLock dLock) {
        try {
            summarize();
        } catch (RuntimeException e) {
            logger.error("AlgoXIncrementSummaryExecutor summary error, model: " + analysisModel.getPkValue(), e);
            throw e;
        } finally {
            if (dLock != null) {
                dLock.unlock();
            }
        }
    }

    private void summarize() {
        DataSyncModel model = new DataSyncModel(analysisModel);
        String tableNumber = analysisModel.getString("tablenumber");
        String summaryEntity = AnalysisModelUtil.buildEntityNumber(tableNumber);
        String detailEntity = AnalysisModelUtil.buildDetailEntityNumber(tableNumber);
        // Without both tables, the summary is skipped without error.
        if (!MetadataDao.checkNumber(summaryEntity) || !MetadataDao.checkNumber(detailEntity)) {
            logger.info("AlgoXIncrementSummaryExecutor model table missing: " + tableNumber);
            return;
        }
        List<String> dimensions = model.getAllDimensionFields().stream().map(String::toLowerCase).collect(Collectors.toList());
        List<String> measures = model.getOrdinaryMeasure().stream().map(String::toLowerCase).collect(Collectors.toList());
        QFilter[] scope = scope(model);

        // Details whose status is in the off set are left out of the sums, while summaries are
        // loaded by scope alone.
        QFilter notRemoved = new QFilter("datastatus", "not in", DataStatusEnum.offstatusSet());
        // Insertion order follows load order, so summary rows are saved in that order.
        Map<List<Object>, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject detail : BusinessDataServiceHelper.loadFromCache(detailEntity, append(scope, notRemoved)).values()) {
            groups.computeIfAbsent(key(detail, dimensions), k -> new ArrayList<>()).add(detail);
        }
        Map<List<Object>, DynamicObject> summaries = new HashMap<>();
        // Existing summary rows in scope are keyed the same way so they can be matched to groups.
        for (DynamicObject summary : BusinessDataServiceHelper.loadFromCache(summaryEntity, scope).values()) {
            summaries.put(key(summary, dimensions), summary);
        }

        List<DynamicObject> changedDetails = new ArrayList<>();
        Date now = new Date();
        for (Map.Entry<List<Object>, List<DynamicObject>> group : groups.entrySet()) {
            // Removing matched rows leaves only summaries with no current details, which are
            // deleted at the end.
            DynamicObject summary = summaries.remove(group.getKey());
            // A new row copies every dimension from the group's first detail, which shares its key
            // with the rest; its dimhash is the CRC32 of the key list's text in UTF-8.
            if (summary == null) {
                summary = BusinessDataServiceHelper.newDynamicObject(summaryEntity);
                for (String dimension : dimensions) {
                    set(summary, dimension, group.getValue().get(0).get(dimension));
                }
                set(summary, "collectstatus", COLLECTSTATUS_SUMMARY);
                set(summary, "datastatus", DATASTATUS_ORIGINAL);
                set(summary, "createtime", now);
                set(summary, "dimhash", String.valueOf(CRC32CodeUtils.encode(group.getKey().toString().getBytes(StandardCharsets.UTF_8))));
            }
            // Measures are replaced by the group's sum, not added to the old value; for example,
            // details of 10 and 5 set the measure to 15 whatever it held before.
            for (String measure : measures) {
                set(summary, measure, group.getValue().stream().map(d -> d.getBigDecimal(measure)).reduce(BigDecimal.ZERO, BigDecimal::add));
            }
            // Saved one group at a time so a new summary has its pk before details are linked to
            // it.
            SaveServiceHelper.save(new DynamicObject[]{summary});
            for (DynamicObject detail : group.getValue()) {
                // Only details whose summaryid differs are changed, and only if the detail table
                // has that field.
                if (detail.getDataEntityType().getProperty("summaryid") != null
                        && !summary.getPkValue().equals(detail.getLong("summaryid"))) {
                    detail.set("summaryid", summary.getPkValue());
                    changedDetails.add(detail);
                }
            }
        }
        // All relinked details are saved in one call.
        SaveServiceHelper.save(changedDetails.toArray(new DynamicObject[0]));
        // Summaries in scope that no longer have details are deleted by id.
        if (!summaries.isEmpty()) {
            List<Object> ids = summaries.values().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
            DeleteServiceHelper.delete(summaryEntity, new QFilter("id", "in", ids).toArray());
        }
        logger.info(String.format("AlgoXIncrementSummaryExecutor model %s: %d summary rows", analysisModel.getPkValue(), groups.size()));
    }

    // 汇总范围：组织，以及期间或日期区间
    private QFilter[] scope(DataSyncModel model) {
        List<QFilter> filters = new ArrayList<>(3);
        // The first dimension marked as the org dimension supplies the org field.
        String orgField = model.getDimensionEntry().stream()
                .filter(row -> DimensionNecessityEnum.ORG.getCode().equals(row.getString("necessity_dim")))
                .map(row -> row.getDynamicObject("dimension").getString("number")).findFirst().orElse(null);
        if (orgField != null && params.getOrgIdSet() != null && !params.getOrgIdSet().isEmpty()) {
            filters.add(new QFilter(orgField, "in", params.getOrgIdSet()));
        }
        String periodField = model.getPeriodNumber();
        TimeTypeEnum timeType = TimeTypeEnum.getTimeTypeEnum(params.getTimeType());
        if (periodField != null && timeType == TimeTypeEnum.PERIOD && params.getPeriodIdSet() != null) {
            filters.add(new QFilter(periodField, "in", params.getPeriodIdSet()));
        } else if (periodField != null && timeType == TimeTypeEnum.DATE) {
            // Both date bounds are inclusive here; SyncDataExecutor passes an end one millisecond
            // before its exclusive end, so the two ranges line up.
            filters.add(new QFilter(periodField, ">=", params.getStartDate()).and(new QFilter(periodField, "<=", params.getEndDate())));
        }
        return filters.toArray(new QFilter[0]);
    }

    private static QFilter[] append(QFilter[] filters, QFilter filter) {
        // Copies the array before adding, leaving the caller's filters unchanged.
        QFilter[] result = Arrays.copyOf(filters, filters.length + 1);
        result[filters.length] = filter;
        return result;
    }

    // 维度组合：基础资料取其ID
    private static List<Object> key(DynamicObject row, List<String> dimensions) {
        List<Object> key = new ArrayList<>(dimensions.size());
        for (String dimension : dimensions) {
            Object value = row.get(dimension);
            // Base data contributes its pk, so rows that hold the same member compare equal even
            // when they are different objects.
            key.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return key;
    }

    private static void set(DynamicObject row, String field, Object value) {
        // Fields missing from the entity are skipped.
        if (row.getDataEntityType().getProperty(field) != null) {
            row.set(field, value);
        }
    }
}
