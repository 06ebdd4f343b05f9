/*
 * Decides whether model data may be collected again by looking for data adjustment bills of the
 * model and organization that are submitted or audited and not yet executed.
 */
package kd.macc.faf.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据调整工具
 */
public class DataAdjustUtils {

    private static final String ENTITY_DATA_ADJUST = "pa_dataadjust";
    // 已提交、已审核的调整单处于流程中
    private static final String[] BILLSTATUS_IN_PROCESS = {"B", "C"};
    private static final String EXECSTATUS_EXECUTED = "1";

    /**
     * 是否允许重新获取（导入）模型数据：组织、期间下没有流程中且未执行调整的调整单
     * @param analysisModelId 分析模型ID
     * @param periodId 期间ID，为0时不按期间判断
     * @param orgId 组织ID
     */
    public static boolean allowReCollectData(Long analysisModelId, Long periodId, Long orgId) {
        // The organization is matched on the bill's creating organization.
        QFilter filter = new QFilter("analysismodel", "=", analysisModelId)
                .and(new QFilter("createorg", "=", orgId))
                .and(new QFilter("billstatus", "in", BILLSTATUS_IN_PROCESS))
                .and(new QFilter("execstatus", "!=", EXECSTATUS_EXECUTED));
        // A null or zero period drops the period condition, so bills of every period of the
        // organization count.
        if (periodId != null && periodId != 0L) {
            filter.and(new QFilter("period", "=", periodId));
        }
        // Fetching at most one key is enough to know whether a blocking bill exists; an empty
        // result allows recollection.
        return QueryServiceHelper.queryPrimaryKeys(ENTITY_DATA_ADJUST, filter.toArray(), null, 1).isEmpty();
    }
}
