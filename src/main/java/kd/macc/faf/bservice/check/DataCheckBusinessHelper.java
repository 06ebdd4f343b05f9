package kd.macc.faf.bservice.check;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 数据检查业务帮助类
 */
public class DataCheckBusinessHelper {

    private static final String ENTITY_MODEL = "pa_analysismodel";
    private static final String FIELD_SYSTEM = "analysis_system";
    private static final String ENTRY_DIMENSION = "dimension_entry";
    private static final String FIELD_NECESSITY_DIM = "necessity_dim";
    private static final String NECESSITY_PERIOD = "1";
    private static final String ENTITY_CHECK_RULE = "faf_datacheckrule";

    /**
     * 查询分析体系下期间维度来源于指定期间实体的分析模型
     * @param systemId 分析体系ID
     * @param periodEntity 期间维度来源实体，如 bd_period
     * @return 分析模型ID集合
     */
    public static Set<Long> queryModelSet(long systemId, String periodEntity) {
        Set<Long> modelIds = new HashSet<>();
        Map<Object, DynamicObject> models = BusinessDataServiceHelper.loadFromCache(ENTITY_MODEL,
                new QFilter[]{new QFilter(FIELD_SYSTEM, QCP.equals, systemId)});
        for (Map.Entry<Object, DynamicObject> entry : models.entrySet()) {
            for (DynamicObject dimEntry : entry.getValue().getDynamicObjectCollection(ENTRY_DIMENSION)) {
                if (NECESSITY_PERIOD.equals(dimEntry.getString(FIELD_NECESSITY_DIM))) {
                    DynamicObject dimensionSource = dimEntry.getDynamicObject("dimension").getDynamicObject("dimensionsource");
                    if (dimensionSource != null && periodEntity.equals(dimensionSource.getString("number"))) {
                        modelIds.add((Long) entry.getKey());
                    }
                    break;
                }
            }
        }
        return modelIds;
    }

    /**
     * 查询分析模型下组织可用的、按指定方式执行的数据检查规则（规则为按组织分配的基础资料）
     * @param analysisModelId 分析模型ID
     * @param orgId 组织ID
     * @param runMode 执行方式编码，见 DataCheckRunModeEnum
     * @return 数据检查规则（含规则分录 entryentity）
     */
    public static DynamicObject[] queryCheckRuleDynamicObjectList(Long analysisModelId, Long orgId, String runMode) {
        QFilter[] filters = {new QFilter("model", QCP.equals, analysisModelId), new QFilter("runmode", QCP.equals, runMode),
                new QFilter("enable", QCP.equals, Boolean.TRUE), BaseDataServiceHelper.getBaseDataFilter(ENTITY_CHECK_RULE, orgId)};
        return BusinessDataServiceHelper.loadFromCache(ENTITY_CHECK_RULE, filters).values().toArray(new DynamicObject[0]);
    }
}
