/*
 * Reads and creates an analysis model's period control records, keyed by org ID and period ID.
 * checkPeriodOrgTuple loads all of the model's records into an "org_period" to status map and
 * reports every requested pair that is closed, or that has no record when allowNoRecord is false.
 * checkPeriodOrgList expands org and period lists into single-entry maps and delegates.
 * batchCreateCtrlRecord does the same expansion, then saves an open record for each pair not yet
 * present.
 */
package kd.macc.faf.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.service.bean.PeriodCtrlResult;

/**
 * 期间管理服务：分析模型按组织、期间的期间控制记录（pa_periodctrl），期间关闭后不能再写入该组织、期间的模型数据
 */
public class PeriodServiceHelper {

    private static final String ENTITY_PERIOD_CTRL = "pa_periodctrl";
    private static final String FIELD_MODEL = "analysis_model";
    private static final String FIELD_ORG = "org";
    private static final String FIELD_PERIOD = "period";
    private static final String FIELD_STATUS = "status";
    /**
     * Status codes written and compared as strings.
     */
    private static final String STATUS_OPEN = "0";
    private static final String STATUS_CLOSED = "1";

    /**
     * 校验组织的期间是否打开
     * @param analysisModelId 分析模型ID
     * @param orgAndPeriodList 组织ID → 期间ID
     * @param allowNoRecord 没有期间控制记录时是否视为打开（导入、取数时会补建记录）
     * @return 校验结果，有关闭（或无记录且不允许）的组织期间时未通过
     */
    public static PeriodCtrlResult checkPeriodOrgTuple(Long analysisModelId, List<Map<Long, Long>> orgAndPeriodList, boolean allowNoRecord) {
        Map<String, String> statuses = new HashMap<>();
        // One query covers the whole model rather than one per pair; org 100 with period 7 is
        // stored under the key 100_7.
        for (DynamicObject record : QueryServiceHelper.query(ENTITY_PERIOD_CTRL, "org,period,status",
                new QFilter(FIELD_MODEL, "=", analysisModelId).toArray())) {
            statuses.put(record.getLong(FIELD_ORG) + "_" + record.getLong(FIELD_PERIOD), record.getString(FIELD_STATUS));
        }
        StringBuilder closed = new StringBuilder();
        for (Map<Long, Long> orgAndPeriod : orgAndPeriodList) {
            for (Map.Entry<Long, Long> entry : orgAndPeriod.entrySet()) {
                String status = statuses.get(entry.getKey() + "_" + entry.getValue());
                // && binds tighter than ||, so a pair fails when it is closed, or when it has no
                // record and missing records are not allowed.
                if (STATUS_CLOSED.equals(status) || status == null && !allowNoRecord) {
                    // Failing pairs are listed as org:period separated by commas, for example
                    // 100:7,101:7.
                    closed.append(closed.length() == 0 ? "" : ",").append(entry.getKey()).append(':').append(entry.getValue());
                }
            }
        }
        // An empty request list has nothing to fail and passes.
        if (closed.length() == 0) {
            return new PeriodCtrlResult(true, "");
        }
        return new PeriodCtrlResult(false, String.format(ResManager.loadKDString("以下组织:期间已关闭：%s", "PeriodServiceHelper_0",
                "macc-faf-formplugin", new Object[0]), closed));
    }

    /**
     * 校验各组织的各期间是否打开
     * @param analysisModelId 分析模型ID
     * @param orgIds 组织ID
     * @param periodIds 期间ID
     * @param allowNoRecord 没有期间控制记录时是否视为打开
     * @return 组织与期间的每个组合都打开时为true
     */
    public static boolean checkPeriodOrgList(Long analysisModelId, List<Long> orgIds, List<Long> periodIds, boolean allowNoRecord) {
        // Every org is paired with every period, org-major, each as a one-entry map.
        List<Map<Long, Long>> orgAndPeriodList = new ArrayList<>(orgIds.size() * periodIds.size());
        for (Long orgId : orgIds) {
            for (Long periodId : periodIds) {
                Map<Long, Long> orgAndPeriod = new HashMap<>(1);
                orgAndPeriod.put(orgId, periodId);
                orgAndPeriodList.add(orgAndPeriod);
            }
        }
        // Only the pass flag is returned; the message naming the failing pairs is dropped.
        return checkPeriodOrgTuple(analysisModelId, orgAndPeriodList, allowNoRecord).isSuccess();
    }

    /**
     * 为各组织的各期间中没有期间控制记录的补建记录（状态为打开）
     * @param analysisSystemId 分析体系ID
     * @param analysisModelId 分析模型ID
     * @param orgIds 组织ID
     * @param periodIds 期间ID
     * @param periodEntity 期间所属实体，如 bd_period、pa_analysisperiod
     */
    public static void batchCreateCtrlRecord(Long analysisSystemId, Long analysisModelId, List<Long> orgIds, List<Long> periodIds, String periodEntity) {
        // Same org × period expansion as checkPeriodOrgList before delegating.
        List<Map<Long, Long>> orgAndPeriodList = new ArrayList<>(orgIds.size() * periodIds.size());
        for (Long orgId : orgIds) {
            for (Long periodId : periodIds) {
                Map<Long, Long> orgAndPeriod = new HashMap<>(1);
                orgAndPeriod.put(orgId, periodId);
                orgAndPeriodList.add(orgAndPeriod);
            }
        }
        batchCreateCtrlRecord(analysisSystemId, analysisModelId, orgAndPeriodList, periodEntity);
    }

    /**
     * 为没有期间控制记录的组织、期间补建记录（状态为打开）
     * @param analysisSystemId 分析体系ID
     * @param analysisModelId 分析模型ID
     * @param orgAndPeriodList 组织ID → 期间ID
     * @param periodEntity 期间所属实体，如 bd_period、pa_analysisperiod
     */
    public static void batchCreateCtrlRecord(Long analysisSystemId, Long analysisModelId, List<Map<Long, Long>> orgAndPeriodList, String periodEntity) {
        // Keys of existing records in "org_period" form, loaded once for the model.
        List<String> existing = new ArrayList<>();
        for (DynamicObject record : QueryServiceHelper.query(ENTITY_PERIOD_CTRL, "org,period",
                new QFilter(FIELD_MODEL, "=", analysisModelId).toArray())) {
            existing.add(record.getLong(FIELD_ORG) + "_" + record.getLong(FIELD_PERIOD));
        }
        List<DynamicObject> records = new ArrayList<>();
        for (Map<Long, Long> orgAndPeriod : orgAndPeriodList) {
            for (Map.Entry<Long, Long> entry : orgAndPeriod.entrySet()) {
                // Pairs with a null org or period are skipped, as are pairs that already have a
                // record.
                if (entry.getKey() == null || entry.getValue() == null || existing.contains(entry.getKey() + "_" + entry.getValue())) {
                    continue;
                }
                // The new key is added at once, so a pair repeated in the input creates only one
                // record.
                existing.add(entry.getKey() + "_" + entry.getValue());
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY_PERIOD_CTRL);
                record.set("analysis_system", analysisSystemId);
                record.set(FIELD_MODEL, analysisModelId);
                record.set(FIELD_ORG, entry.getKey());
                record.set(FIELD_PERIOD, entry.getValue());
                record.set("periodentity", periodEntity);
                record.set(FIELD_STATUS, STATUS_OPEN);
                records.add(record);
            }
        }
        // Save is called even when records is empty.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }
}
