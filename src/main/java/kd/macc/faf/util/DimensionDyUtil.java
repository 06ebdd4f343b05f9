/*
 * Resolves which dimensions of an analysis model fill its necessity roles and answers questions
 * about them. necessityDimensions scans the model's dimension entry and maps each recognized
 * necessity to its pa_dimension object; both the type lookup and the per-necessity loop build on
 * that map. getDimensionSourceNumberFromDimension works on a single dimension and gives the entity
 * that holds its members together with member filters, or null for dimension types it does not
 * handle.
 */
package kd.macc.faf.util;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.helper.FAFDimensionHelper;

/**
 * 分析模型维度工具
 */
public class DimensionDyUtil {

    private static final String ENTITY_ASSISTANT_DATA = "bos_assistantdata_detail";

    /**
     * 取分析模型中某必要维度的维度类型
     * @param analysisModel 分析模型（pa_analysismodel）
     * @param necessity 必要维度
     * @return 维度类型，模型为null或没有该必要维度时为null
     */
    public static DimensionTypeEnum getDimensionTypeCodeFromNess(DynamicObject analysisModel, DimensionNecessityEnum necessity) {
        // A null model short-circuits before the entry is read.
        DynamicObject dimension = analysisModel == null ? null : necessityDimensions(analysisModel).get(necessity);
        return dimension == null ? null : DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
    }

    /**
     * 取分析模型中某必要维度的维度类型
     * @param analysisModelId 分析模型ID
     * @param necessity 必要维度
     * @return 维度类型，模型不存在或没有该必要维度时为null
     */
    public static DimensionTypeEnum getDimensionTypeCodeFromNess(Long analysisModelId, DimensionNecessityEnum necessity) {
        // The model is read through the cache, and the overload handles a null result.
        return getDimensionTypeCodeFromNess(BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel"), necessity);
    }

    /**
     * 对分析模型的各必要维度（pa_dimension）执行函数
     * @param modelId 分析模型ID
     * @param function 对维度执行的函数
     * @return 必要维度 -> 函数结果，只含模型具有的必要维度
     */
    public static <T> Map<DimensionNecessityEnum, T> loopDoDimensionNecessity(Long modelId, Function<DynamicObject, T> function) {
        Map<DimensionNecessityEnum, T> result = new EnumMap<>(DimensionNecessityEnum.class);
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        if (analysisModel != null) {
            // Only necessities the model has get an entry, and the function runs once per such
            // dimension, in enum order.
            necessityDimensions(analysisModel).forEach((necessity, dimension) -> result.put(necessity, function.apply(dimension)));
        }
        return result;
    }

    /**
     * 取维度成员所在的实体及成员过滤条件：基础资料（含期间）维度为其维度来源，辅助资料维度为辅助资料
     * @param dimension 维度（pa_dimension）
     * @return (实体标识, 过滤条件)，其他类型的维度为null
     */
    public static Tuple2<String, QFilter[]> getDimensionSourceNumberFromDimension(DynamicObject dimension) {
        String dimensionType = dimension.getString("dimensiontype");
        String entity;
        // Assistant data dimensions read their members from bos_assistantdata_detail whatever
        // their dimension source.
        if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(dimensionType)) {
            entity = ENTITY_ASSISTANT_DATA;
        } else if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensionType) && dimension.getDynamicObject("dimensionsource") != null) {
            entity = dimension.getDynamicObject("dimensionsource").getString("number");
        } else {
            return null;
        }
        QFilter filter = FAFDimensionHelper.getDimensionTypeQFilter(dimension);
        // A null filter becomes an empty array, so a non-null tuple always carries a non-null
        // array.
        return new Tuple2<>(entity, filter == null ? new QFilter[0] : filter.toArray());
    }

    private static Map<DimensionNecessityEnum, DynamicObject> necessityDimensions(DynamicObject analysisModel) {
        Map<DimensionNecessityEnum, DynamicObject> dimensions = new EnumMap<>(DimensionNecessityEnum.class);
        for (DynamicObject row : analysisModel.getDynamicObjectCollection("dimension_entry")) {
            // Rows whose necessity maps to no enum value, or that have no dimension, are skipped.
            DimensionNecessityEnum necessity = DimensionNecessityEnum.getEnum(row.getString("necessity_dim"));
            if (necessity != null && row.getDynamicObject("dimension") != null) {
                // If two rows share a necessity, the later row wins.
                dimensions.put(necessity, row.getDynamicObject("dimension"));
            }
        }
        return dimensions;
    }
}
