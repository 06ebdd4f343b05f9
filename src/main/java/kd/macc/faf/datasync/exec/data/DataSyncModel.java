/*
 * Wraps an analysis model record and reads its dimension and measure entries for the sync code.
 * Dimension fields are listed in entry order, and ordinary measures are found by excluding the
 * calculated type code. The period field comes from the first dimension row flagged as period.
 * Every call rereads the entry collections, so results follow the current state of the wrapped
 * record.
 */
package kd.macc.faf.datasync.exec.data;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.util.AnalysisModelUtil;

/**
 * 同步的目标分析模型：分析模型（pa_analysismodel）的一条记录，其数据存于以数据表编码命名的实体
 * <p>数据表中维度、度量的字段标识为其编码。</p>
 */
public class DataSyncModel {

    private static final String ENTRY_DIMENSION = "dimension_entry";
    private static final String ENTRY_MEASURE = "measure_entry";
    private static final String FIELD_NECESSITY = "necessity_dim";
    // 度量类型（measuretype）中计算度量的编码，其余为普通度量
    private static final String MEASURETYPE_CALCULATE = "2";

    private final DynamicObject dataEntity;

    /**
     * @param dataEntity 分析模型
     */
    public DataSyncModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /**
     * 分析模型
     */
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * 模型数据表的实体标识
     */
    public String getEntitynumber() {
        return AnalysisModelUtil.buildEntityNumber(dataEntity.getString("tablenumber"));
    }

    /**
     * 模型的维度分录（dimension：维度，necessity_dim：必选维度）
     */
    public DynamicObjectCollection getDimensionEntry() {
        return dataEntity.getDynamicObjectCollection(ENTRY_DIMENSION);
    }

    /**
     * 模型的度量分录（measure：度量）
     */
    public DynamicObjectCollection getMeasureEntry() {
        return dataEntity.getDynamicObjectCollection(ENTRY_MEASURE);
    }

    /**
     * 数据表中全部维度字段的标识（维度编码），按分录顺序；返回新列表，可修改
     */
    public List<String> getAllDimensionFields() {
        return getDimensionEntry().stream().map(row -> row.getDynamicObject("dimension").getString("number"))
                .collect(Collectors.toList());
    }

    /**
     * 数据表中普通度量（非计算度量）字段的标识（度量编码）
     */
    public List<String> getOrdinaryMeasure() {
        // Only measures whose type equals the calculated code are dropped, so a measure whose type
        // is null or any other code counts as ordinary.
        return getMeasureEntry().stream().map(row -> row.getDynamicObject("measure"))
                .filter(measure -> !MEASURETYPE_CALCULATE.equals(measure.getString("measuretype")))
                .map(measure -> measure.getString("number")).collect(Collectors.toList());
    }

    /**
     * 维度是否为模型的必选维度（组织、期间等）
     * @param dimensionId 维度ID
     */
    public boolean isNecessity(Object dimensionId) {
        // Both sides are normalized with toLongPkvalue, so an id passed as a string or a number
        // still matches the entry's dimension_id. A dimension is necessary when any row for it has
        // a necessity code that maps to an enum constant. A blank or unknown code means optional,
        // and an id that is not in the model gives false.
        Long id = FAFUtils.toLongPkvalue(dimensionId);
        return getDimensionEntry().stream()
                .filter(row -> Objects.equals(id, FAFUtils.toLongPkvalue(row.get("dimension_id"))))
                .anyMatch(row -> DimensionNecessityEnum.getEnum(row.getString(FIELD_NECESSITY)) != null);
    }

    /**
     * 期间维度（必选维度“期间”）的编码，模型没有期间维度时为null
     */
    public String getPeriodNumber() {
        // If several rows are flagged as period, the first one in entry order wins.
        return getDimensionEntry().stream()
                .filter(row -> DimensionNecessityEnum.PERIOD.getCode().equals(row.getString(FIELD_NECESSITY)))
                .map(row -> row.getDynamicObject("dimension").getString("number")).findFirst().orElse(null);
    }
}
