/*
 * Builds the report rows for one rule execution of an execution log. It loads the log's analysis
 * model into the inherited fAFReportAnalysisModel field, which supplies table names, the select
 * list, measures and output columns. It then queries that run's detail rows and the summary rows
 * they point to through execparentbillid. Both sets are unioned, grouped per summary id for
 * RecalculateMeaReduceGroupFunc, sorted, and mapped by DataFormatMapFunc into all-string columns.
 */
package kd.macc.faf.datareview;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.datareview.function.DataFormatMapFunc;
import kd.macc.faf.datareview.function.RecalculateMeaReduceGroupFunc;

public class ProcessViewListPlugin2 extends FAFListColumns {
    private static final String ALGO_KEY = ProcessViewListPlugin2.class.getName();
    public ProcessViewListPlugin2(){

    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object selectedObj) throws Throwable {
        FilterInfo filterInfo = reportQueryParam.getFilter();

        List<QFilter> filterInfoQFilters = filterInfo.getQFilters();
        // Both ids are read by position, so the filter list must hold the execution log id first
        // and the rule execution log id second, which is the order
        // ProcessViewReportFormPlugin2.verifyQuery builds. Values are parsed from their text.
        Long execLogId = Long.parseLong(filterInfoQFilters.get(0).getValue().toString());
        Long ruleExecLogId = Long.parseLong(filterInfoQFilters.get(1).getValue().toString());

        //获取模型
        DynamicObject execLogDy = BusinessDataServiceHelper.loadSingleFromCache(execLogId, "pa_executionlog");
        if (execLogDy == null) {
            throw new KDBizException(ResManager.loadKDString("该执行结果已不存在", "ProcessViewListPlugin2_0", "macc-faf-formplugin"));
        }
        DynamicObject analysisModelDy = execLogDy.getDynamicObject("analysis_model");
        if (analysisModelDy == null) {
            throw new KDBizException(ResManager.loadKDString("该执行结果未找到对应模型", "ProcessViewListPlugin2_1", "macc-faf-formplugin"));
        }
        Long analysisModelId = analysisModelDy.getLong("id");


        // Codes are shown unless the shownumber item exists and is false, so a missing item counts
        // as true.
        boolean needNumber = filterInfo.getFilterItem("shownumber") == null || filterInfo.getFilterItem("shownumber").getBoolean();
        // 变量准备
        fAFReportAnalysisModel = new FAFReportAnalysisModel(analysisModelId, needNumber);

        String detailTableNumber = fAFReportAnalysisModel.getTableNumber();
        String summaryTableNumber = fAFReportAnalysisModel.getSummaryTableNumber();

        String selectFields2String = fAFReportAnalysisModel.getSelectFields2String();

        //取普通指标的number和顺序
        List<FAFReportAnalysisModel.Measure> measureList = fAFReportAnalysisModel.getMeasureList();
        // Maps each type "1" measure number to its index. toMap has no merge function here, so two
        // measures sharing a number throw IllegalStateException.
        Map<String, Integer> ordMeasureMap = measureList.stream().filter(measure -> "1"
                .equals(measure.getMeasuretype())).collect(Collectors.toMap(measure -> measure.number, measure -> measure.index));
        //取计算指标的number和顺序
        Map<String, Integer> calMeasureMap = measureList.stream().filter(measure -> "2"
                .equals(measure.getMeasuretype())).collect(Collectors.toMap(measure -> measure.number, measure -> measure.index));

        //输出的行元数据
        List<FAFReportAnalysisModel.Field> columnNumbers = fAFReportAnalysisModel.getColumnNumbers();
        // Every output column, measures included, is typed as a string.
        RowMeta resultRowMeta = new RowMeta(columnNumbers.stream().map(field -> new Field(field.number, DataType.StringType)).toArray(Field[]::new));
        setProgress(50);

        //搜索筛选参数
        QFilter execLogFilter = new QFilter("execlogid", QCP.equals, execLogId);
        QFilter ruleExecLogFilter = new QFilter("subexeclogid", QCP.equals, ruleExecLogId);
        QFilter offStatusFilter = new QFilter("datastatus", QCP.not_in, new Object[]{-1, -2, -3});

        // execparentbillid is added to the select list because it links each detail row to its
        // summary row and is the grouping key below. Rows with datastatus -1, -2 or -3 are
        // excluded.
        DataSet detailDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, detailTableNumber, selectFields2String + ",execparentbillid", new QFilter[]{execLogFilter, ruleExecLogFilter, offStatusFilter}, null);
        setProgress(80);

        Set<Long> summaryIdSet = new HashSet<>();

        //根据明细获取汇总ID
        try (DataSet summaryIdDataSet = detailDataSet.copy().distinct();) {
            // The copy is iterated and then closed by the try block, so detailDataSet stays unread
            // for the union or the early return. distinct compares whole rows, so the set is what
            // removes repeated summary ids.
            for (Row row : summaryIdDataSet) {
                Long summaryId = row.getLong("execparentbillid");
                summaryIdSet.add(summaryId);
            }
        }


        // With no summary ids, the raw detail rows are returned without grouping or
        // DataFormatMapFunc, so their columns keep their query types.
        if (summaryIdSet.isEmpty()) {
            return detailDataSet;
        }
        QFilter idFilter = new QFilter("id", QCP.in, summaryIdSet);
        // The summary id is aliased to execparentbillid so each summary row falls into the same
        // group as its detail rows after the union.
        DataSet summaryDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, summaryTableNumber, selectFields2String + ",id as execparentbillid", new QFilter[]{idFilter}, null);

        // Both sides select selectFields2String plus one execparentbillid column, so their columns
        // line up for the union. Within a summary id, collectstatus desc puts the higher status
        // first.
        DataSet resultDataSet = summaryDataSet.union(detailDataSet)
                .groupBy(new String[]{"execparentbillid"})
                .reduceGroup(new RecalculateMeaReduceGroupFunc(summaryDataSet.getRowMeta(), ordMeasureMap))
                //汇总记录置顶
                .orderBy(new String[]{"execparentbillid desc", "collectstatus desc"});
        setProgress(90);

        //将普通指标的顺序和保留的小数位数放入map，格式化数据时使用
        Map<String, Tuple<Integer, Integer>> ordMeasureIndexAndPrecisionMap = measureList.stream().filter(measure -> "1"
                .equals(measure.getMeasuretype())).collect(Collectors.toMap(measure -> measure.number, measure -> new Tuple<>(measure.index, measure.getPrecision()), (a, b) -> a));
        DataSet mapDataSet = resultDataSet.map(new DataFormatMapFunc(resultRowMeta, ordMeasureIndexAndPrecisionMap, calMeasureMap));
        setProgress(100);
        return mapDataSet;
    }

}
