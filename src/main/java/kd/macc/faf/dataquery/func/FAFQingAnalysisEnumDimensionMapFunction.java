/*
 * Dataset map for light-analysis data that replaces the raw values of enum-dimension columns with
 * their item names. The constructor builds, per column position, the lookup table and a result
 * schema in which those columns become strings. map then converts every row using those
 * position-indexed tables.
 */
package kd.macc.faf.dataquery.func;

import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 轻分析数据的枚举维度：枚举维度字段的值换成其枚举项名称（未知的值不变），这些字段为文本
 */
public class FAFQingAnalysisEnumDimensionMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;
    private final Map<Object, String>[] titles;

    /**
     * @param rowMeta 行元数据
     * @param enumDimensionItems 枚举维度字段 -> (枚举值 -> 名称)
     */
    @SuppressWarnings("unchecked")
    public FAFQingAnalysisEnumDimensionMapFunction(RowMeta rowMeta, Map<String, Map<Object, String>> enumDimensionItems) {
        // The field array is cloned before entries are replaced, so the rowMeta passed in keeps
        // its original field types.
        Field[] fields = rowMeta.getFields().clone();
        // titles is indexed by column position; a null slot means the column is not an enum
        // dimension and passes through unchanged.
        titles = new Map[fields.length];
        for (int i = 0; i < fields.length; i++) {
            Map<Object, String> items = enumDimensionItems.get(fields[i].getName());
            if (items != null) {
                titles[i] = items;
                // The column becomes a string type because converted values are names, and
                // unmatched values are turned into text as well.
                fields[i] = new Field(fields[i].getName(), DataType.StringType);
            }
        }
        this.resultRowMeta = new RowMeta(fields);
    }

    @Override
    public Object[] map(Row row) {
        Object[] values = new Object[resultRowMeta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            Object value = row.get(i);
            if (titles[i] != null && value != null) {
                // Values missing from the table fall back to their string form. For example, with
                // table {1 -> "Yes"}, the value 1 becomes "Yes" and 3 becomes "3"; null stays
                // null. The key match uses equals, so Integer 1 does not match a Long 1 key.
                value = titles[i].getOrDefault(value, value.toString());
            }
            values[i] = value;
        }
        return values;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
