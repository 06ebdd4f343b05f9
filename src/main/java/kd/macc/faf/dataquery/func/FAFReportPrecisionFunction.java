/*
 * Rounds the measure columns of report rows half-up to each measure's scale and leaves other
 * columns as they are. The constructor loads the analysis model from cache and collects its
 * measure numbers. It asks FAFMeasureHelper for their scales under the model's analysis system and
 * records one scale per column position. map applies that scale by position to BigDecimal values
 * only. The row meta is returned unchanged because only the values change.
 */
package kd.macc.faf.dataquery.func;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.helper.FAFMeasureHelper;

/**
 * 报表数据按度量精度四舍五入：度量字段的值取其度量的精度（未设时2位），其余字段不变
 */
public class FAFReportPrecisionFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private static final int DEFAULT_SCALE = 2;

    private final RowMeta rowMeta;
    /**
     * One entry per column position; null marks a column that is not a measure and is never
     * rounded.
     */
    private final Integer[] scales;

    /**
     * @param rowMeta 行元数据
     * @param anaModelId 分析模型ID
     */
    public FAFReportPrecisionFunction(RowMeta rowMeta, Long anaModelId) {
        this.rowMeta = rowMeta;
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(anaModelId, "pa_analysismodel");
        List<String> measureNumbers = model.getDynamicObjectCollection("measure_entry").stream()
                .map(entry -> entry.getDynamicObject("measure").getString("number")).collect(Collectors.toList());
        Map<String, Integer> scaleMap = FAFMeasureHelper.getMeasureScaleMap(model.getLong("analysis_system_id"), measureNumbers);
        String[] fieldNames = rowMeta.getFieldNames();
        scales = new Integer[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            String field = fieldNames[i];
            // Field names match measure numbers case-insensitively; a measure with no entry in the
            // scale map falls back to 2 decimals.
            if (measureNumbers.stream().anyMatch(field::equalsIgnoreCase)) {
                scales[i] = scaleMap.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(field))
                        .map(Map.Entry::getValue).findFirst().orElse(DEFAULT_SCALE);
            }
        }
    }

    @Override
    public Object[] map(Row row) {
        Object[] values = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            Object value = row.get(i);
            if (scales[i] != null && value instanceof BigDecimal) {
                // Example: 12.345 with scale 2 becomes 12.35. Values that are not BigDecimal,
                // including null, are left untouched.
                value = ((BigDecimal) value).setScale(scales[i], RoundingMode.HALF_UP);
            }
            values[i] = value;
        }
        return values;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
