/*
 * Reads analysis models (pa_analysismodel) with their dimension and measure entries, finds the
 * period dimension, and reads or sets the model version. isModelNewVersion is the shared test:
 * upgradeModelVersion uses it to skip models already upgraded, and FAFTableDataHelper uses it to
 * decide whether a detail table entity must exist.
 */
package kd.macc.faf.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.ModelVersionEnum;

/**
 * 分析模型帮助类
 */
public class FAFAnalysisModelHelper {

    /**
     * 按ID取分析模型（含维度、度量分录）
     * @param analysisModelId 分析模型ID
     * @return 分析模型，不存在时为null
     */
    public static DynamicObject loadAnalysisModel(Object analysisModelId) {
        // Reads through the cache, so the object is meant for reading; upgradeModelVersion uses
        // loadSingle instead because it saves the model it loads.
        return BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
    }

    /**
     * 取分析模型的维度与度量，按分录顺序
     * @param analysisModelId 分析模型ID
     * @return dimensionmapentry -> 维度（pa_dimension），measuremapentry -> 度量（pa_measure）
     */
    public static Map<String, DynamicObject[]> queryDimensionAndMeasureById(long analysisModelId) {
        // Precondition: the model must exist, because its entries are read directly.
        DynamicObject model = loadAnalysisModel(analysisModelId);
        Map<String, DynamicObject[]> result = new HashMap<>(2);
        // Each array keeps entry order. An entry with an empty reference gives a null element
        // rather than being dropped.
        result.put("dimensionmapentry", model.getDynamicObjectCollection("dimension_entry").stream()
                .map(row -> row.getDynamicObject("dimension")).toArray(DynamicObject[]::new));
        result.put("measuremapentry", model.getDynamicObjectCollection("measure_entry").stream()
                .map(row -> row.getDynamicObject("measure")).toArray(DynamicObject[]::new));
        return result;
    }

    /**
     * 取分析模型的必要时间维度（必要维度为“期间”的维度）
     * @param analysisModelId 分析模型ID
     * @return 含 dimension_entry.dimension.group（分组）、dimension_entry.dimension.dimensiontype（维度类型）、
     * dimension_entry.dimension.dimensionsource（维度来源实体）的行，模型没有期间维度时为null
     */
    public static DynamicObject queryModelNecessityTimeDimension(Long analysisModelId) {
        // Property path of the necessity column; the same path is used as a query filter, a
        // selected field and the key read from each row.
        String necessity = "dimension_entry.necessity_dim";
        QFilter[] filters = {new QFilter("id", "=", analysisModelId),
                new QFilter(necessity, "=", DimensionNecessityEnum.PERIOD.getCode())};
        // Each row returned is checked again for the period code, and findFirst returns the first
        // match when several entries qualify.
        return QueryServiceHelper.query("pa_analysismodel", necessity + ",dimension_entry.dimension.group,"
                        + "dimension_entry.dimension.dimensiontype,dimension_entry.dimension.dimensionsource", filters).stream()
                .filter(row -> DimensionNecessityEnum.PERIOD.getCode().equals(row.getString(necessity)))
                .findFirst().orElse(null);
    }

    /**
     * 分析模型是否为新版本（汇总表之外另有明细表）
     * @param model 分析模型
     */
    public static boolean isModelNewVersion(DynamicObject model) {
        return ModelVersionEnum.new_version.getCodeStr().equals(model.getString("version"));
    }

    /**
     * 把分析模型升级为新版本（保存版本字段），已是新版本时不处理
     * @param analysisModelId 分析模型ID
     */
    public static void upgradeModelVersion(Long analysisModelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(analysisModelId, "pa_analysismodel");
        // A missing model, or one already on the new version, is left untouched, so calling this
        // twice saves at most once.
        if (model != null && !isModelNewVersion(model)) {
            model.set("version", ModelVersionEnum.new_version.getCodeStr());
            SaveServiceHelper.save(new DynamicObject[]{model});
        }
    }
}
