/*
 * Looks up an analysis system and counts the dimensions, measures, analysis models, mapping
 * relationships and sync data schemas that point to it. The count is driven by the entity-to-field
 * table, so a new kind of dependent data needs only a new entry there.
 */
package kd.macc.faf.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 分析体系帮助类
 */
public class FAFAnasystemSettingHelper {

    private static final String ENTITY_ANASYSTEM = "pa_anasystemsetting";

    // 分析体系下的各类数据，及其引用分析体系的字段
    private static final Map<String, String> SYSTEM_FIELDS = new LinkedHashMap<>();
    static {
        SYSTEM_FIELDS.put("pa_dimension", "system");
        SYSTEM_FIELDS.put("pa_measure", "system");
        SYSTEM_FIELDS.put("pa_analysismodel", "analysis_system");
        SYSTEM_FIELDS.put("pa_mappingrelationship", "anasystem");
        SYSTEM_FIELDS.put("pa_syncdataschema", "model");
    }

    /**
     * 按ID取分析体系
     * @param anaSystemId 分析体系ID
     * @return 分析体系，不存在时为null
     */
    public static DynamicObject getAnasystemSettingById(Object anaSystemId) {
        return BusinessDataServiceHelper.loadSingleFromCache(anaSystemId, ENTITY_ANASYSTEM);
    }

    /**
     * 统计分析体系下维度、度量、分析模型、映射关系、同步方案的数量
     * @param anaSystemId 分析体系ID
     * @return 实体标识 -> 数量
     */
    public static Map<String, Integer> getAnaSystemEachPropertyCount(Object anaSystemId) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        SYSTEM_FIELDS.forEach((entity, field) -> counts.put(entity,
                BusinessDataServiceHelper.loadFromCache(entity, new QFilter(field, "=", anaSystemId).toArray()).size()));
        return counts;
    }
}
