/*
 * Serves a report list that traces one summary record of an analysis model back to the detail rows
 * that fed it. query reads positional filters and builds the column layout through
 * FAFReportAnalysisModel. It then loads detail rows created before a cut-off time and outside a
 * given execution group, and places the summary row above them. The summary row's measure cells
 * are replaced by sums over the loaded detail rows; measures are then formatted by precision, and
 * the rows are returned as an in-memory data set with string-typed columns.
 */
package kd.macc.faf.datareview;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.algo.FAFAlgoUtil;
import kd.macc.faf.dataquery.dto.ModelDynamicVO;
import kd.macc.faf.util.FormatUtils;
import kd.macc.faf.util.IDataDateUtil;

public class ProcessDetailListPlugin extends FAFListColumns {

    private static final Log logger = LogFactory.getLog(ProcessViewListPlugin.class);

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        try {
            FilterInfo paramFilter = reportQueryParam.getFilter();

            List<QFilter> qFilters = paramFilter.getQFilters();

            // Filters are read by position: the first holds the model id and the second the
            // summary id; a third may be a detail id or a timestamp, and a fourth an execution
            // group id.
            Long modelId = Long.parseLong(qFilters.get(0).getValue().toString());
            Long summaryId = Long.parseLong(qFilters.get(1).getValue().toString());

            Long dataDetailId = null;
            // Without a timestamp filter the cut-off is the current time, so detail rows created
            // before the query are included.
            Long timestamp = new Date().getTime();
            if (qFilters.size() >= 3) {
                String property = qFilters.get(2).getProperty();
                long value = Long.parseLong(qFilters.get(2).getValue().toString());
                if ("detailid".equals(property)) {
                    dataDetailId = value;
                } else if ("timestamp".equals(property)) {
                    timestamp = value;
                }
            }

            FilterItemInfo shownumber = paramFilter.getFilterItem("shownumber");
            boolean needNumber = true;
            // Number columns are shown unless the shownumber filter item is present and false.
            if (shownumber != null) {
                needNumber = shownumber.getBoolean();
            }

            // 查询模型信息
            AnalysisModelDataQuery dataQuery = new AnalysisModelDataQuery(modelId);
            ModelDynamicVO modelVo = dataQuery.getModelVo();
            fAFReportAnalysisModel = new FAFReportAnalysisModel(modelId, needNumber);

            List<String> measureNumbers = fAFReportAnalysisModel.getMeasureList().
                    stream().
                    map(new Function<FAFReportAnalysisModel.Measure, String>() {
                        @Override
                        public String apply(FAFReportAnalysisModel.Measure measure) {
                            return measure.getNumber();
                        }
                    }).
                    collect(Collectors.toList());

            List<FAFReportAnalysisModel.Field> columnsMap = fAFReportAnalysisModel.getColumnNumbers();
            String selectFields = fAFReportAnalysisModel.getSelectFields2String();
            // 获取当前数据所属的时间戳和数据快照
            // 当前列表数据的事务组id
            long subExecLogId = 0;

            // A detail id sets both the cut-off and the excluded group from that detail row's own
            // createtime and subexeclogid, so the list shows rows created earlier by other groups.
            if (dataDetailId != null) {
                DynamicObject queryOne = QueryServiceHelper.queryOne(modelVo.getEntityname_D(), "createtime,subexeclogid", new QFilter("id", "=", dataDetailId).toArray());
                timestamp = queryOne.getDate("createtime").getTime();
                subExecLogId = queryOne.getLong("subexeclogid");
            } else if (qFilters.size() == 4) {
                subExecLogId = Long.parseLong(qFilters.get(3).getValue().toString());
            }

            // 明细数据
            List<Object[]> dataList;
            // 汇总指标
            Map<String, BigDecimal> measureSumMap;

            dataList = new ArrayList<>(10);
            measureSumMap = new HashMap<>(measureNumbers.size());

            // 时间戳之前、不属于当前事务组的明细数据
            QFilter filter = new QFilter("summaryid", "in", summaryId)
                    .and(new QFilter("createtime", "<", new Date(timestamp)))
                    .and(new QFilter("subExecLogId", "!=", subExecLogId).or(new QFilter("subExecLogId", "is null", null)));


            // Rows must belong to the summary, be created strictly before the cut-off, and carry a
            // different group or none; the model's select list names each result column after its
            // column number.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("FAF-querydetaildatas", modelVo.getEntityname_D(), selectFields, filter.toArray(), null);) {

                RowMeta rowMeta = dataSet.getRowMeta();
                for (Row row : dataSet) {
                    // Values are read in the data set's column order, which follows the select
                    // list and so matches columnsMap.
                    Field[] fields = rowMeta.getFields();
                    List<Object> rowData = new ArrayList<>(columnsMap.size());
                    for (Field field : fields) {
                        Object value = row.get(field.getName());

                        if (measureNumbers.contains(field.getName())) {
                            // merge adds this row's value to the running total for the measure,
                            // giving one sum per measure across all detail rows.
                            measureSumMap.merge(field.getName(), FAFAlgoUtil.safeGet(row, field.getName()), BigDecimal::add);
                        }
                        // 日期类型转换为字符串
                        if (value instanceof Date) {
                            // Dates become text so they fit the string-typed output columns.
                            value = IDataDateUtil.dateToString((Date) value, "yyyy-MM-dd HH:mm:ss");

                        }
                        rowData.add(value);
                    }
                    dataList.add(rowData.toArray());
                }
            }
            // 总体数据汇总数据, 最上方
            List<Object[]> finallyData = new ArrayList<>(dataList.size() + 1);
            // 汇总数据放在第一行
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("FAF-querysummarydatas", modelVo.getEntityname(), selectFields, new QFilter("id", "=", summaryId).toArray(), null);) {

                // The summary is queried by id, so it yields at most one row; its cells are read
                // by column number in columnsMap order.
                for (Row row : dataSet) {
                    List<Object> rowData = new ArrayList<>(columnsMap.size());
                    for (FAFReportAnalysisModel.Field columnNumber : columnsMap) {
                        Object value = row.get(columnNumber.getNumber());
                        if (value instanceof Date) {
                            value = IDataDateUtil.dateToString((Date) value, "yyyy-MM-dd HH:mm:ss");
                        }
                        rowData.add(value);
                    }
                    finallyData.add(rowData.toArray());
                }
            }

            // Detail rows follow the summary, so index 0 holds the summary row when one exists.
            finallyData.addAll(dataList);
            Object[] updateRow = finallyData.get(0);
            // Overwrites each measure cell of the first row with the detail total; a measure with
            // no detail rows gets null.
            for (int i = 0; i < updateRow.length; i++) {
                FAFReportAnalysisModel.Field currentColumnNumber = columnsMap.get(i);
                if (measureNumbers.contains(currentColumnNumber.getNumber())) {
                    updateRow[i] = measureSumMap.get(currentColumnNumber.getNumber());
                }
            }

            // Every output column is declared as a string and named by its column number.
            Algo algo = Algo.create(this.getClass().getName());
            final List<Field> fields = new ArrayList<Field>(columnsMap.size());
            for (FAFReportAnalysisModel.Field colNumber : columnsMap) {
                Field currentField = new Field(colNumber.getNumber(), DataType.StringType);
                fields.add(currentField);
            }

            // 指标数据格式化
            for (Object[] objects : finallyData) {
                // Walks the measure block from measureNumberIndex for as many entries as there are
                // measures; this relies on measures being last in columnsMap, which is also what
                // makes the cast to Measure hold.
                for (int i = fAFReportAnalysisModel.getMeasureNumberIndex(); i < measureNumbers.size() + fAFReportAnalysisModel.getMeasureNumberIndex(); i++) {
                    FAFReportAnalysisModel.Measure measure = (FAFReportAnalysisModel.Measure) columnsMap.get(i);
                    // Type 2 measures become a dash in every row, including the summed first row.
                    if ("2".equals(measure.measuretype)) {
                        // 计算指标没有值
                        objects[i] = "-";
                    } else {
                        if (objects[i] != null && objects[i] instanceof BigDecimal) {
                            // Other BigDecimal values are formatted for the current user with the
                            // measure's precision; null cells stay null.
                            objects[i] = FormatUtils.formatNumber(RequestContext.get().getCurrUserId(), measure.getPrecision(), (BigDecimal) objects[i]);
                        }
                    }
                }
            }
            return algo.createDataSet(finallyData.iterator(), new RowMeta(fields.toArray(new Field[0])));
        } catch (KDBizException ex) {
            // Business exceptions pass through unchanged; any other exception is logged and
            // rethrown as a business exception carrying its message.
            throw ex;
        } catch (Exception ex) {
            logger.error("[FAF] - dataquery trace souce detail ", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

}
