/*
 * Reads mappings between measures and the measures of a multidimensional data service
 * (pa_olapmeasuremapping), and reads the precision of measures in an analysis system. Both mapping
 * queries build a base filter and pass it to queryMeasureMapping, which adds the optional source
 * system condition and runs one query with the shared field list.
 */
package kd.macc.faf.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.MeasureTypeEnum;

/**
 * 度量帮助类
 */
public class FAFMeasureHelper {

    private static final String ENTITY_MEASURE_MAPPING = "pa_olapmeasuremapping";
    /**
     * The path entryentity.imdimnumber selects an entry field, so a mapping with several entry
     * rows comes back as several rows, and the field is renamed to entryimdimnumber.
     */
    private static final String MEASURE_MAPPING_FIELDS = "id,measure,systemsource,immodel,entryentity.imdimnumber as entryimdimnumber";
    private static final String FIELD_MEASURE = "measure";
    private static final String FIELD_SYSTEM_SOURCE = "systemsource";
    private static final String ENTITY_MEASURE = "pa_measure";

    /**
     * 查询度量与多维数据服务（BCM/EPM）度量的映射
     * @param measureIds 度量ID
     * @param systemSource 来源系统，为null时不按来源系统过滤
     * @return 映射行，每个来源维度一行：id, measure（度量ID）, systemsource, immodel（多维模型ID）, entryimdimnumber（来源维度编码）
     */
    public static DynamicObjectCollection queryMeasureMappingByMeasureIds(Collection<?> measureIds, ImportSystemSourceTypeEnum systemSource) {
        return queryMeasureMapping(new QFilter(FIELD_MEASURE, "in", measureIds), systemSource);
    }

    /**
     * 查询分析体系下度量与多维数据服务度量的映射
     * @param anaSystemId 分析体系ID
     * @param systemSource 来源系统，为null时不按来源系统过滤
     * @return 映射行，同 {@link #queryMeasureMappingByMeasureIds}
     */
    public static DynamicObjectCollection queryMeasureMappingByAnaSystem(long anaSystemId, ImportSystemSourceTypeEnum systemSource) {
        return queryMeasureMapping(new QFilter(FIELD_MEASURE + ".system", "=", anaSystemId), systemSource);
    }


    /**
     * 取分析体系下度量的精度：计算度量取其引用度量（measure）的精度
     * @param anaSystemId 分析体系ID
     * @param measureNumbers 度量编码
     * @return 度量编码 -> 精度，体系下不存在的度量不在其中
     */
    public static Map<String, Integer> getMeasureScaleMap(long anaSystemId, Collection<String> measureNumbers) {
        // The map is sized for the requested numbers, but it may end up smaller when some numbers
        // do not exist in the system.
        Map<String, Integer> result = new HashMap<>(measureNumbers.size());
        QFilter[] filters = {new QFilter("system", "=", anaSystemId), new QFilter("number", "in", measureNumbers)};
        for (DynamicObject measure : QueryServiceHelper.query(ENTITY_MEASURE,
                "number,measuretype,precision,measure.precision as refprecision", filters)) {
            // A calculation measure reports the precision of the measure it references. For
            // example, if the referenced measure has precision 4, the result is 4 whatever the
            // calculation measure's own precision is.
            boolean calculation = MeasureTypeEnum.CALCULATION == MeasureTypeEnum.getEnum(measure.getString("measuretype"));
            // If a number appears in more than one row, the value from the last row wins.
            result.put(measure.getString("number"), measure.getInt(calculation ? "refprecision" : "precision"));
        }
        return result;
    }

    private static DynamicObjectCollection queryMeasureMapping(QFilter filter, ImportSystemSourceTypeEnum systemSource) {
        // The source system condition is added to the given filter itself before the query runs.
        if (systemSource != null) {
            filter.and(new QFilter(FIELD_SYSTEM_SOURCE, "=", systemSource.getCode()));
        }
        return QueryServiceHelper.query(ENTITY_MEASURE_MAPPING, MEASURE_MAPPING_FIELDS, filter.toArray());
    }
}
