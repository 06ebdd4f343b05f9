/*
 * Appends a string column field_review_detail to each summary-query row and fills it with the
 * localized link text for viewing details. The constructor widens the source field array by one
 * slot and loads the text once. map copies the source values by position and writes the same text
 * into the last slot of every row.
 */
package kd.macc.faf.dataquery.func;

import java.util.Arrays;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;

/**
 * 汇总数据查询：每行追加联查明细的超链接字段 field_review_detail
 */
public class FAFReportQueryReviewDetailMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private static final String FIELD_REVIEW_DETAIL = "field_review_detail";

    private final RowMeta resultRowMeta;
    private final String linkText;

    /**
     * @param rowMeta 源数据的行元数据
     */
    public FAFReportQueryReviewDetailMapFunction(RowMeta rowMeta) {
        // copyOf pads the copy with one null slot, which the next line fills with the new string
        // field.
        Field[] fields = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFieldCount() + 1);
        fields[fields.length - 1] = new Field(FIELD_REVIEW_DETAIL, DataType.StringType);
        this.resultRowMeta = new RowMeta(fields);
        this.linkText = ResManager.loadKDString("查看明细", "FAFReportQueryReviewDetailMapFunction_0", "macc-faf-formplugin", new Object[0]);
    }

    @Override
    public Object[] map(Row row) {
        Object[] values = new Object[resultRowMeta.getFieldCount()];
        // Stops one short of the end because the source row has no value for the appended column.
        for (int i = 0; i < values.length - 1; i++) {
            values[i] = row.get(i);
        }
        values[values.length - 1] = linkText;
        return values;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
