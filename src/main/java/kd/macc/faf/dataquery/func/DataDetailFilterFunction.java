/*
 * Dataset filter that drops detail rows already marked as passed for one check condition. The
 * constructor checks once whether the row metadata has the mark-pass column, and test relies on
 * that flag for every row.
 */
package kd.macc.faf.dataquery.func;

import java.util.Arrays;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.macc.faf.bservice.check.DataCheckBusinessHelper;

/**
 * 数据检查明细：去掉已对该校验条件标记通过的行（数据表无标记通过字段时保留全部行）
 */
public class DataDetailFilterFunction extends FilterFunction {

    private static final long serialVersionUID = 1L;
    private static final String FIELD_MARKPASS_TAG = "_markpass_tag";

    private final boolean hasMarkPass;
    private final Long conditionId;

    /**
     * @param rowMeta 行元数据
     * @param conditionId 校验条件ID
     */
    public DataDetailFilterFunction(RowMeta rowMeta, Long conditionId) {
        // The field-list lookup runs once per function instead of once per row. Without the
        // column, hasMarkPass is false and every row is kept.
        this.hasMarkPass = Arrays.asList(rowMeta.getFieldNames()).contains(FIELD_MARKPASS_TAG);
        this.conditionId = conditionId;
    }

    @Override
    public boolean test(Row row) {
        // A row is kept when the column is absent or when the helper says its tag does not contain
        // conditionId.
        return !hasMarkPass || !DataCheckBusinessHelper.isMarkedPass(row.getString(FIELD_MARKPASS_TAG), conditionId);
    }
}
