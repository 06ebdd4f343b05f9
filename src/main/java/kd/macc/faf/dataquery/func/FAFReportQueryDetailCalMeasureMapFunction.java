/*
 * Rewrites the calculated-measure columns of detail rows as text. A row whose collectstatus is
 * non-zero gets the value's text; any other row gets a dash. The constructor marks which column
 * positions hold calculated measures, matching names case-insensitively, and retypes those fields
 * to string in the result row meta. map reads collectstatus by name and rewrites only the marked
 * positions.
 */
package kd.macc.faf.dataquery.func;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 明细数据查询的计算度量：计算度量只在汇总数据上计算，未汇总（collectstatus 为 0）的明细行显示“-”，其余显示其值的文本
 */
public class FAFReportQueryDetailCalMeasureMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private static final String FIELD_COLLECT_STATUS = "collectstatus";
    private static final String NO_VALUE = "-";

    private final RowMeta resultRowMeta;
    /**
     * Flags by column position, aligned with the source row meta; map relies on the source rows
     * having the same field order.
     */
    private final boolean[] calMeasureColumns;

    /**
     * @param rowMeta 源数据的行元数据，须含 collectstatus
     * @param calMeasureNumbers 计算度量的编码
     */
    public FAFReportQueryDetailCalMeasureMapFunction(RowMeta rowMeta, List<String> calMeasureNumbers) {
        Field[] fields = rowMeta.getFields().clone();
        calMeasureColumns = new boolean[fields.length];
        for (int i = 0; i < fields.length; i++) {
            if (calMeasureNumbers.stream().anyMatch(fields[i].getName()::equalsIgnoreCase)) {
                calMeasureColumns[i] = true;
                fields[i] = new Field(fields[i].getName(), DataType.StringType);
            }
        }
        this.resultRowMeta = new RowMeta(fields);
    }

    @Override
    public Object[] map(Row row) {
        Integer collectStatus = row.getInteger(FIELD_COLLECT_STATUS);
        // A null collectstatus counts as not collected, so the row's calculated measures show the
        // dash as well.
        boolean collected = collectStatus != null && collectStatus != 0;
        Object[] values = new Object[resultRowMeta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            Object value = row.get(i);
            if (calMeasureColumns[i]) {
                // toPlainString keeps BigDecimal out of exponent form, so 1E+3 shows as 1000; a
                // null value also yields the dash.
                value = collected && value != null ? (value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString()) : NO_VALUE;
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
