/*
 * Builds the trace view for one model data row. It resolves the row's trace, reads the single
 * source record and the target records it produced, and returns them as one string-typed data set
 * with the source row first. When the trace marks merged data, quantity-type measures are summed
 * over earlier and current target records and the total is written into the first row. Measure
 * columns are then formatted by precision or shown as a dash.
 */
package kd.macc.faf.datareview;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.algo.FAFAlgoUtil;
import kd.macc.faf.dataquery.dto.TraceInfo;
import kd.macc.faf.enums.DataStatusEnum;
import kd.macc.faf.util.FormatUtils;
import kd.macc.faf.util.IDataDateUtil;

/**
 * 追溯源行查询
 */
public class ProcessViewListPlugin extends FAFListColumns {
    private static final Log logger = LogFactory.getLog(ProcessViewListPlugin.class);
    /**
     * Measures of the current model, refreshed at the start of each query; calMeasureSumTopMap
     * reads it, so it must be set before that helper runs.
     */
    private List<FAFReportAnalysisModel.Measure> measureNumbers;

    /**
     * Reads the model id and detail id by position from the first two filters, so the caller must
     * add them in that order; a missing shownumber item means codes are shown.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        try {
            FilterInfo paramFilter = queryParam.getFilter();
            List<QFilter> qFilters = paramFilter.getQFilters();
            Long modelId = Long.parseLong(qFilters.get(0).getValue().toString());
            Long dataDetailId = Long.parseLong(qFilters.get(1).getValue().toString());
            //获取前台传递是否需要显示编码的参数
            FilterItemInfo shownumber = paramFilter.getFilterItem("shownumber");
            boolean needNumber = shownumber == null || shownumber.getBoolean();
            this.fAFReportAnalysisModel = new FAFReportAnalysisModel(modelId, needNumber);
            this.measureNumbers = this.fAFReportAnalysisModel.getMeasureList();

            List<FAFReportAnalysisModel.Field> columnsMap = this.fAFReportAnalysisModel.getColumnNumbers();

            AnalysisModelDataQuery dataQuery = new AnalysisModelDataQuery(modelId);
            TraceInfo trace = dataQuery.traceThrow(dataDetailId);

            // 字段信息
            String selectFields = fAFReportAnalysisModel.getSelectFields2String();
            List<Object[]> dataList = new ArrayList<>(10);

            // 数据来源该行数据
            QFilter sourceIdFilter = new QFilter("id", "=", trace.getSourceId());
            try (DataSet dataset = QueryServiceHelper.queryDataSet(
                    "FAF-querySourceBills",
                    trace.getSourceEntityname(),
                    selectFields, sourceIdFilter.toArray(), null, 1)) {
                for (Row row : dataset) {
                    ArrayList<Object> rowData = new ArrayList<>(columnsMap.size());
                    for (FAFReportAnalysisModel.Field columnNumber : columnsMap) {
                        Object value = row.get(columnNumber.getNumber());
                        // Only the source row gets this rewrite of collect status 0 to 1; target
                        // rows keep their stored value.
                        if ("collectstatus".equals(columnNumber.getNumber()) && row.getInteger("collectstatus") == 0) {
                            value = 1;
                        }
                        if (value instanceof Date) {
                            value = IDataDateUtil.dateToString((Date) value, "yyyy-MM-dd HH:mm:ss");
                        }
                        rowData.add(value);
                    }
                    dataList.add(rowData.toArray());
                }
            }

            // With merged data this starts from the sums of earlier records; otherwise it is an
            // empty immutable map, which is never merged into because every merge below checks
            // isMergeData first.
            Map<String, BigDecimal> sumToMap = this.calMeasureSumTopMap(trace);
            // 剔除状态的行不展示
            Set<String> offstatusSet = DataStatusEnum.offstatusSet();
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                    "PA-queryTargetBills",
                    trace.getTargetEntityname(),
                    selectFields, trace.getTargetQfilters().toArray(new QFilter[0]),
                    null)) {
                for (Row next : dataSet) {

                    ArrayList<Object> rowData = new ArrayList<>(columnsMap.size());

                    for (FAFReportAnalysisModel.Field columnNumber : columnsMap) {
                        // 累计汇总时累加本次数据的计量值
                        if (trace.isMergeData() && this.measureNumbers.contains(columnNumber) && ((FAFReportAnalysisModel.Measure) columnNumber).measuretype.equals("1")) {
                            BigDecimal bigDecimal = next.getBigDecimal(columnNumber.getNumber());
                            if (bigDecimal == null) {
                                bigDecimal = new BigDecimal(0);
                            }
                            sumToMap.merge(columnNumber.getNumber(), bigDecimal, BigDecimal::add);
                        }

                        Object value = next.get(columnNumber.getNumber());
                        if (value instanceof Date) {
                            value = IDataDateUtil.dateToString((Date) value, "yyyy-MM-dd HH:mm:ss");
                        }
                        rowData.add(value);

                    }
                    if (!offstatusSet.contains(next.getString("datastatus"))) {
                        dataList.add(rowData.toArray());
                    }

                }
            }
            // The first row, the source row when one was read, gets the cumulative totals in its
            // measure columns. Example: earlier records hold 30 and 20 and the current target rows
            // hold 10, so it shows 60. With no rows at all, get(0) throws and the generic catch
            // reports a business error.
            if (trace.isMergeData()) {
                // 数值回填
                Object[] updateRow = dataList.get(0);
                int index = this.fAFReportAnalysisModel.getMeasureNumberIndex();
                for (int i = index; i < updateRow.length; i++) {
                    FAFReportAnalysisModel.Field currentColumnNumber = columnsMap.get(i);
                    if (this.measureNumbers.contains(currentColumnNumber)) {
                        BigDecimal bigDecimal = sumToMap.get(currentColumnNumber.getNumber());
                        if (bigDecimal != null) {
                            updateRow[i] = bigDecimal;
                        }
                    }
                }

            }

            Algo algo = Algo.create(getClass().getName());
            List<Field> fields = new ArrayList<>(columnsMap.size());
            for (FAFReportAnalysisModel.Field colNumber : columnsMap) {
                Field currentField = new Field(colNumber.getNumber(), DataType.StringType);
                fields.add(currentField);
            }
            for (Object[] objects : dataList) {
                // Measures are taken to fill a contiguous block starting at the measure index,
                // each cast to Measure. Type 2 measures always show a dash, BigDecimal values are
                // formatted with the measure precision for the current user, and other values stay
                // as read.
                for (int i = this.fAFReportAnalysisModel.getMeasureNumberIndex(); i < this.measureNumbers.size() + this.fAFReportAnalysisModel.getMeasureNumberIndex(); i++) {
                    FAFReportAnalysisModel.Measure measure = (FAFReportAnalysisModel.Measure) columnsMap.get(i);
                    if ("2".equals(measure.measuretype)) {
                        objects[i] = "-";
                        continue;
                    }
                    if (objects[i] != null) {
                        if (objects[i] instanceof BigDecimal) {
                            objects[i] = FormatUtils.formatNumber(RequestContext.get().getCurrUserId(), measure.getPrecision(), (BigDecimal) objects[i]);
                        }
                    }
                }

            }
            return algo.createDataSet(dataList.iterator(), new RowMeta(fields.toArray(new Field[0])));
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.error("[FAF] - dataquery trace souce", ex);
            throw new KDBizException(ex.getMessage());
        }

    }

    //应计量：所有数据之和
    private Map<String, BigDecimal> calMeasureSumTopMap(TraceInfo trace) {
        // Sums each quantity-type measure over target records with the same summary id created
        // before the trace's execution time; returns an empty map when data is not merged.
        if (!trace.isMergeData()) {
            return Collections.emptyMap();
        }

        String entityNumber = trace.getTargetEntityname();
        Long summaryid = trace.getSourceId();
        Long executionTime = trace.getExecTime();
        // Only type 1 measures are selected, so each result column is one measure number and
        // becomes a key of the map.
        String selectFields = this.measureNumbers.stream().filter(p -> "1".equals(p.measuretype)).map(FAFReportAnalysisModel.Field::getNumber).collect(Collectors.joining(","));
        QFilter filter = new QFilter("summaryid", "=", summaryid).and(new QFilter("createstamp", "<", executionTime));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("FAF-getMeasureValue", entityNumber, selectFields, filter.toArray(), null)) {
            // A mutable map is needed because the caller merges the current target rows into it.
            Map<String, BigDecimal> sumMap = new HashMap<>(4);
            for (Row row : dataSet) {
                RowMeta rowMeta = dataSet.getRowMeta();
                Field[] fields = rowMeta.getFields();
                for (Field field : fields) {
                    sumMap.merge(field.getName(), FAFAlgoUtil.safeGet(row, field.getName()), BigDecimal::add);
                }
            }

            return sumMap;
        }
    }
}
