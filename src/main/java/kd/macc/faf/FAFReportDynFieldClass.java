/*
 * Holds the two period representations behind AbstractPeriod that the model report filter works
 * through. BasedataPeriod reads and writes a basedata field and exposes its primary key.
 * DateRangePeriod reads and writes startdate and enddate and exposes them as a pair of yyyy-MM-dd
 * strings. Each one turns its value into a QFilter on a model table's period column and into a
 * summary text. FAFAbstactModelReport picks which one to build from the period dimension type and
 * gets defaults through IDefaultValueSet.
 */
package kd.macc.faf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.util.DateUtil;
import kd.macc.faf.util.IDataDateUtil;

/**
 * 分析模型报表的动态期间字段：期间维度为日期类型时以日期范围（startdate、enddate）录入，
 * 其他类型以多类别基础资料 period 录入，其资料类型（periodtype）为期间维度的成员实体
 */
public class FAFReportDynFieldClass {

    // 期间字段的资料类型字段
    static final String PERIOD_TYPE = "periodtype";
    // 日期范围的开始、结束日期字段
    private static final String START_DATE = "startdate";
    /**
     * Field that stores the end of the date range.
     */
    private static final String END_DATE = "enddate";
    /**
     * The same pattern formats in getValue and parses in toDate, so a pair returned by getValue
     * can be passed straight back to setValue.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    /**
     * 期间的默认值
     */
    public interface IDefaultValueSet {
        /**
         * 取期间的默认值
         * @param entity 期间的成员实体
         * @param f7Filters 期间成员的过滤条件
         * @return 默认期间的主键，无默认值时为null
         */
        Object periodDefaultSet(String entity, QFilter[] f7Filters);
    }

    /**
     * 报表过滤条件中的期间
     * @param <T> 期间值的类型
     */
    public abstract static class AbstractPeriod<T> {
        /**
         * Values are read from the shared form model on every call and nothing is cached, so each
         * read reflects the fields as they are now.
         */
        protected final IDataModel model;

        protected AbstractPeriod(IDataModel model) {
            this.model = model;
        }

        /**
         * 期间值，未录入时为null
         */
        public abstract T getValue();

        /**
         * 设置期间值
         * @param value 期间值，与 getValue 的值同类
         */
        public abstract void setValue(Object value);

        /**
         * 期间是否必录
         */
        public boolean isMustInput() {
            // No subclass here overrides this, so both period kinds report themselves as required.
            return true;
        }

        /**
         * 期间的显示名称
         */
        public abstract String getControlName();

        /**
         * 模型数据表按期间值的过滤条件
         * @param periodNumber 模型期间维度的字段
         */
        public abstract QFilter getQFilter(String periodNumber);

        /**
         * 期间值在查询条件摘要中的文本
         */
        public abstract String getQFilterShowMessage();
    }

    /**
     * 基础资料期间，值为所选资料的主键
     */
    static class BasedataPeriod extends AbstractPeriod<Object> {
        private final String key;

        BasedataPeriod(IDataModel model, String key) {
            super(model);
            this.key = key;
        }

        @Override
        public Object getValue() {
            DynamicObject period = (DynamicObject) model.getValue(key);
            // Returns the selected record's primary key, or null when the field is empty.
            return period == null ? null : period.getPkValue();
        }

        @Override
        public void setValue(Object value) {
            model.setValue(key, value);
        }

        @Override
        public String getControlName() {
            return ResManager.loadKDString("期间", "FAFReportDynFieldClass_0", "macc-faf-formplugin", new Object[0]);
        }

        @Override
        public QFilter getQFilter(String periodNumber) {
            return new QFilter(periodNumber, "=", getValue());
        }

        @Override
        public String getQFilterShowMessage() {
            DynamicObject period = (DynamicObject) model.getValue(key);
            // Returns an empty string when nothing is selected, so the query summary shows a blank
            // rather than failing.
            return period == null ? "" : period.getString("name");
        }
    }

    /**
     * 日期范围期间，值为 (开始日期, 结束日期)，格式 yyyy-MM-dd
     */
    static class DateRangePeriod extends AbstractPeriod<Tuple2<String, String>> {

        DateRangePeriod(IDataModel model) {
            super(model);
        }

        @Override
        public Tuple2<String, String> getValue() {
            Date start = (Date) model.getValue(START_DATE);
            Date end = (Date) model.getValue(END_DATE);
            // A range with only one end filled in reads as no value at all.
            return start == null || end == null ? null
                    : new Tuple2<>(IDataDateUtil.dateToString(start, DATE_PATTERN), IDataDateUtil.dateToString(end, DATE_PATTERN));
        }

        @Override
        public void setValue(Object value) {
            // Accepts a pair of Dates, a pair of yyyy-MM-dd strings, or null; null clears both
            // fields, and any value that is not a Tuple2 fails the cast.
            Tuple2<?, ?> range = (Tuple2<?, ?>) value;
            model.setValue(START_DATE, range == null ? null : toDate(range.t1));
            model.setValue(END_DATE, range == null ? null : toDate(range.t2));
        }

        @Override
        public String getControlName() {
            return ResManager.loadKDString("日期范围", "FAFReportDynFieldClass_1", "macc-faf-formplugin", new Object[0]);
        }

        @Override
        public QFilter getQFilter(String periodNumber) {
            // Both bounds are inclusive, and they are read directly from the date fields rather
            // than through getValue.
            return new QFilter(periodNumber, ">=", DateUtil.getDataFormat((Date) model.getValue(START_DATE), true))
                    .and(new QFilter(periodNumber, "<=", DateUtil.getDataFormat((Date) model.getValue(END_DATE), false)));
        }

        @Override
        public String getQFilterShowMessage() {
            Tuple2<String, String> range = getValue();
            return range == null ? "" : range.t1 + " ~ " + range.t2;
        }

        private static Date toDate(Object value) {
            // Dates pass through unchanged and null stays null, so only text values are parsed.
            if (value == null || value instanceof Date) {
                return (Date) value;
            }
            try {
                // A new formatter is made on each call, and a parse failure is rethrown as a
                // KDBizException that carries the parse message.
                return new SimpleDateFormat(DATE_PATTERN).parse(value.toString());
            } catch (ParseException e) {
                throw new KDBizException(e.getMessage());
            }
        }
    }
}
