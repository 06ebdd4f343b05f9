/*
 * Turns report rows' date and timestamp columns into text in the pattern yyyy-MM-dd HH:mm:ss and
 * passes every other column through. The constructor builds the result row meta once, retyping
 * date-like fields to string. map then formats values by column position, so source rows must keep
 * the field order of the row meta given to the constructor.
 */
package kd.macc.faf.dataquery.func;

import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.TimestampType;
import kd.macc.faf.util.IDataDateUtil;

/**
 * 报表数据的日期时间格式化：日期、时间字段转为“yyyy-MM-dd HH:mm:ss”文本，其余字段不变
 */
public class FAFReportDateTimeFormatFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private final RowMeta resultRowMeta;

    /**
     * @param rowMeta 源数据的行元数据
     */
    public FAFReportDateTimeFormatFunction(RowMeta rowMeta) {
        // Cloning the array lets date fields be replaced here without changing the field array of
        // the source row meta.
        Field[] fields = rowMeta.getFields().clone();
        for (int i = 0; i < fields.length; i++) {
            if (isDateTime(fields[i])) {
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
            // The test is on the value, not the field type, so a Date in any column is formatted;
            // a null fails instanceof and stays null.
            values[i] = value instanceof Date ? IDataDateUtil.dateToString((Date) value, DATE_TIME_PATTERN) : value;
        }
        return values;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

    private static boolean isDateTime(Field field) {
        return field.getDataType() instanceof DateType || field.getDataType() instanceof TimestampType;
    }
}
