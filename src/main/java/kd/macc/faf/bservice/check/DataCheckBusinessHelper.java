package kd.macc.faf.bservice.check;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据检查业务帮助类
 */
public class DataCheckBusinessHelper {

    private static final String ENTITY_MODEL = "pa_analysismodel";
    private static final String FIELD_SYSTEM = "analysis_system";
    private static final String ENTRY_DIMENSION = "dimension_entry";
    private static final String FIELD_NECESSITY_DIM = "necessity_dim";
    private static final String NECESSITY_PERIOD = "1";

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
}
