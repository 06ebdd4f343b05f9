/*
 * Turns each dataset row into a plain object array for display. Date values become "yyyy-MM-dd
 * HH:mm:ss" strings, ordinary measure columns are number-formatted for the current user, and
 * computed measure columns are overwritten with "-". Both measure maps are used only for their
 * values, which are column indexes. getResultRowMeta returns the constructor's metadata unchanged,
 * so the output keeps the input's column layout.
 */
package kd.macc.faf.datareview.function;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.macc.faf.util.FormatUtils;
import kd.macc.faf.util.IDataDateUtil;

public class DataFormatMapFunc extends MapFunction {
    private static final long serialVersionUID = 1452879619717470478L;
    private final RowMeta rowMeta;
    /**
     * Per field, item1 is the column index in the row and item2 is passed to
     * FormatUtils.formatNumber together with the current user id.
     */
    private final Map<String, Tuple<Integer, Integer>> ordMeasureMap;
    private final Map<String, Integer> calMeasureMap;

    public DataFormatMapFunc(RowMeta rowMeta, Map<String, Tuple<Integer, Integer>> ordMeasureMap,
                             Map<String, Integer> calMeasureMap) {
        this.rowMeta = rowMeta;
        this.ordMeasureMap = ordMeasureMap;
        this.calMeasureMap = calMeasureMap;
    }

    @Override
    public Object[] map(Row row) {
        Object[] resultObj = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            Object value = row.get(i);
            if (value instanceof Date) {
                value = IDataDateUtil.dateToString((Date) value, "yyyy-MM-dd HH:mm:ss");
            }
            resultObj[i] = value;
        }
        // 格式化原始度量字段
        for (Map.Entry<String, Tuple<Integer, Integer>> entry : ordMeasureMap.entrySet()) {
            Tuple<Integer, Integer> entryValue = entry.getValue();
            Integer index = entryValue.item1;
            // The column must hold a BigDecimal or null; null becomes BigDecimal.ZERO and is not
            // passed through the formatter.
            BigDecimal ordMeasureValue = (BigDecimal) resultObj[index];
            resultObj[index] = (ordMeasureValue == null) ? BigDecimal.ZERO : FormatUtils.formatNumber(
                RequestContext.get().getCurrUserId(), entryValue.item2, ordMeasureValue);
        }
        // 清空计算度量字段
        for (Map.Entry<String, Integer> entry : calMeasureMap.entrySet()) {
            Integer index = entry.getValue();
            resultObj[index] = "-";
        }
        return resultObj;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

}
