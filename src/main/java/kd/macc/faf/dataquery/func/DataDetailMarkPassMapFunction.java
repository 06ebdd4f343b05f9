/*
 * Dataset map that returns each row unchanged except for the mark-pass column, which gets
 * conditionId added through the helper. The result metadata is the input metadata, so the output
 * schema matches the input.
 */
package kd.macc.faf.dataquery.func;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.macc.faf.bservice.check.DataCheckBusinessHelper;

/**
 * 数据检查明细标记通过：行的标记通过字段加上该校验条件，其余字段不变
 */
public class DataDetailMarkPassMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private static final String FIELD_MARKPASS_TAG = "_markpass_tag";

    private final RowMeta rowMeta;
    private final Long conditionId;

    /**
     * @param rowMeta 行元数据，须含 _markpass_tag
     * @param conditionId 校验条件ID
     */
    public DataDetailMarkPassMapFunction(RowMeta rowMeta, Long conditionId) {
        this.rowMeta = rowMeta;
        this.conditionId = conditionId;
    }

    @Override
    public Object[] map(Row row) {
        // All columns are copied by position, which assumes the incoming row has the same layout
        // as rowMeta.
        Object[] values = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(i);
        }
        // The column index is looked up on every row, and the constructor's requirement that
        // _markpass_tag exists in rowMeta is relied on here.
        int tagIndex = rowMeta.getFieldIndex(FIELD_MARKPASS_TAG);
        values[tagIndex] = DataCheckBusinessHelper.addMarkPass(row.getString(FIELD_MARKPASS_TAG), conditionId);
        return values;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // The input metadata is returned unchanged, because the mark-pass column keeps its
        // position and string content.
        return rowMeta;
    }
}
