/*
 * Appends a string column field_review_source to each detail-query row. It holds the localized
 * link text only when the row names a source form and a non-zero source bill id, and an empty
 * string otherwise. The constructor builds the widened row meta and loads the text once. map
 * copies the source values by position and decides the last slot per row.
 */
package kd.macc.faf.dataquery.func;

import java.util.Arrays;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 明细数据查询：每行追加联查来源单据的超链接字段 field_review_source，有来源单据（sourceformid、sourcebillid）时才有链接文本
 */
public class FAFReportQuerySourceBillMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private static final String FIELD_REVIEW_SOURCE = "field_review_source";
    private static final String FIELD_SOURCE_FORM = "sourceformid";
    private static final String FIELD_SOURCE_BILL = "sourcebillid";

    private final RowMeta resultRowMeta;
    private final String linkText;

    /**
     * @param rowMeta 源数据的行元数据，须含 sourceformid、sourcebillid
     */
    public FAFReportQuerySourceBillMapFunction(RowMeta rowMeta) {
        Field[] fields = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFieldCount() + 1);
        fields[fields.length - 1] = new Field(FIELD_REVIEW_SOURCE, DataType.StringType);
        this.resultRowMeta = new RowMeta(fields);
        this.linkText = ResManager.loadKDString("查看来源", "FAFReportQuerySourceBillMapFunction_0", "macc-faf-formplugin", new Object[0]);
    }

    @Override
    public Object[] map(Row row) {
        Object[] values = new Object[resultRowMeta.getFieldCount()];
        for (int i = 0; i < values.length - 1; i++) {
            values[i] = row.get(i);
        }
        Long sourceBillId = row.getLong(FIELD_SOURCE_BILL);
        // Example: a blank sourceformid, or a sourcebillid that is null or 0, gives an empty
        // string and so no link; both present gives the link text.
        boolean hasSource = StringUtils.isNotBlank(row.getString(FIELD_SOURCE_FORM)) && sourceBillId != null && sourceBillId != 0L;
        values[values.length - 1] = hasSource ? linkText : "";
        return values;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
