/*
 * Group reducer for one execparentbillid group: it picks out the summary row and recomputes its
 * ordinary measures as sums over the group's other rows. It emits the summary first and then those
 * rows. Input and output share one row meta, and values are copied by position.
 */
package kd.macc.faf.datareview.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Collector;
import kd.bos.algo.GroupReduceFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 按来源汇总行（execparentbillid）分组：汇总行的普通度量重算为组内本次执行明细之和，汇总行与明细行一并输出
 */
public class RecalculateMeaReduceGroupFunc extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;
    private final RowMeta rowMeta;
    private final Map<String, Integer> ordMeasureMap;

    /**
     * @param rowMeta 汇总行的行元数据（含 id 与 execparentbillid），也是输出行元数据
     * @param ordMeasureMap 普通度量编码 -> 字段序号
     */
    public RecalculateMeaReduceGroupFunc(RowMeta rowMeta, Map<String, Integer> ordMeasureMap) {
        this.rowMeta = rowMeta;
        this.ordMeasureMap = ordMeasureMap;
    }

    @Override
    public void reduce(Iterable<Row> rows, Collector collector) {
        Object[] summary = null;
        List<Object[]> details = new ArrayList<>(4);
        for (Row row : rows) {
            Object[] values = new Object[rowMeta.getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            // 汇总行以自身ID作为 execparentbillid
            if (summary == null && Objects.equals(row.getLong("id"), row.getLong("execparentbillid"))) {
                summary = values;
            } else {
                details.add(values);
            }
        }
        // A group with no summary row emits its details unchanged. Example: details with amounts
        // 10, null and 5 set the summary amount to 15, because non-BigDecimal values are skipped;
        // with no details every ordinary measure becomes 0.
        if (summary != null) {
            // Only the column positions listed in ordMeasureMap are overwritten; all other summary
            // columns keep the values they were read with.
            for (Integer index : ordMeasureMap.values()) {
                BigDecimal sum = BigDecimal.ZERO;
                for (Object[] detail : details) {
                    sum = detail[index] instanceof BigDecimal ? sum.add((BigDecimal) detail[index]) : sum;
                }
                summary[index] = sum;
            }
            collector.collect(summary);
        }
        details.forEach(collector::collect);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
