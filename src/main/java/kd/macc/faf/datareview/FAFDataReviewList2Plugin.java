/*
 * Builds a two-level tree report for an analysis model, with summary-table rows as parents and
 * their detail-table rows as children, linked by summaryid. query loads the model from the sort
 * info and stores it in fAFReportAnalysisModel. It then checks the row count of the summary table
 * and reads it, and does the same for the detail table filtered by the collected summary ids. It
 * drops summaries without details, formats measures and appends four extra columns: a row label,
 * pid, rowid and isgroupnode. checkCount runs before each read, so an oversized query fails before
 * any data is loaded.
 */
package kd.macc.faf.datareview;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.TimestampType;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.util.FormatUtils;
import kd.macc.faf.util.IDataDateUtil;

public class FAFDataReviewList2Plugin extends FAFListColumns {
    private static final Log logger = LogFactory.getLog(FAFDataReviewList2Plugin.class);
    /**
     * Summary-table row limit; checkCount throws only when the count exceeds it, so exactly 10000
     * rows still pass.
     */
    private final int HZ_LIMIT = 10000;
    /**
     * Detail-table row limit, checked the same way against the count of details that match the
     * collected summary ids.
     */
    private final int MX_LIMIT = 200000;

    @Override
    public DataSet query(final ReportQueryParam reportQueryParam, final Object o) throws Throwable {
        // The second argument is ignored; all input comes from the query parameter.
        return this.transformQuery(reportQueryParam);
    }

    private DataSet transformQuery(final ReportQueryParam reportQueryParam) {
        final FilterInfo filter = reportQueryParam.getFilter();
        final List<QFilter> paramFilters = filter.getQFilters();
        final FilterItemInfo filterItem = filter.getFilterItem("showdata");
        final FilterItemInfo showNumber = filter.getFilterItem("shownumber");
        final String showData = filterItem != null ? filterItem.getString() : null;
        // Codes default to shown: a missing shownumber item counts as true.
        final boolean needNumber = showNumber == null || showNumber.getBoolean();
        // The sort info carries the analysis model id as text; a non-numeric value makes parseLong
        // throw.
        final DynamicObject modelDynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(reportQueryParam.getSortInfo()), "pa_analysismodel");
        fAFReportAnalysisModel = new FAFReportAnalysisModel(modelDynamicObject, needNumber);

        final String detailTableNumber = fAFReportAnalysisModel.getTableNumber();
        final String summaryTableNumber = fAFReportAnalysisModel.getSummaryTableNumber();
        final String selectFields = fAFReportAnalysisModel.getSelectFields2String();
        final List<Long> summaryIdList = new ArrayList<>(16);
        // Keyed by measure number so column names can be matched against it; two measures with the
        // same number make toMap throw.
        final Map<String, FAFReportAnalysisModel.Measure> measureMap = fAFReportAnalysisModel.getMeasureList().stream().collect(Collectors.toMap(p -> p.number, p -> p));
        // Pairs of column index and precision for measure type "1", the only columns summed from
        // details and formatted on detail rows.
        final Set<Tuple<Integer, Integer>> ordinaryMeasureIndex = new HashSet<>(measureMap.size());
        // Pairs for every measure column, whatever its type; used to format summary rows and to
        // type the result columns.
        final Set<Tuple<Integer, Integer>> allMeasureIndex = new HashSet<>(measureMap.size());
        final List<Object[]> summaryDataList = new ArrayList<>(16);
        checkCount(summaryTableNumber, paramFilters.toArray(new QFilter[]{}), HZ_LIMIT);
        int originFieldLength;
        int showFieldLength;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("padatareviewlist2plugin", summaryTableNumber, selectFields, paramFilters.toArray(new QFilter[]{}), null)) {
            final Field[] originFields = dataSet.getRowMeta().getFields();
            originFieldLength = originFields.length;
            // The four extra slots hold the row label, pid, rowid and isgroupnode; setObjects2Tree
            // fills the last three.
            showFieldLength = originFieldLength + 4;
            while (dataSet.hasNext()) {
                final Row row = dataSet.next();
                summaryIdList.add(row.getLong("id"));
                final Integer collectStatus = row.getInteger("collectstatus");
                final Object[] currentSummaryData = new Object[showFieldLength];
                for (int i = 0; i < originFieldLength; i++) {
                    String fieldColumn = originFields[i].getName();
                    if (measureMap.containsKey(fieldColumn)) {
                        currentSummaryData[i] = row.getBigDecimal(fieldColumn);
                        // Type "1" stays a BigDecimal so it can be summed later; type "2" is shown
                        // as "-" when collectstatus is 0 or showdata is "2".
                        if ("1".equals(measureMap.get(fieldColumn).measuretype)) {
                            ordinaryMeasureIndex.add(new Tuple<>(i, measureMap.get(fieldColumn).getPrecision()));
                        } else if ("2".equals(measureMap.get(fieldColumn).measuretype) && (0 == collectStatus || "2".equals(showData))) {
                            currentSummaryData[i] = "-";
                        }
                        allMeasureIndex.add(new Tuple<>(i, measureMap.get(fieldColumn).getPrecision()));
                    } else if (originFields[i].getDataType() instanceof DateType || originFields[i].getDataType() instanceof TimestampType) {
                        // Date and timestamp columns are turned into strings here, since every
                        // result column is declared as String.
                        currentSummaryData[i] = IDataDateUtil.dateToString(row.getDate(fieldColumn), "yyyy-MM-dd HH:mm:ss");
                    } else {
                        currentSummaryData[i] = row.get(fieldColumn);
                    }
                }
                // The label goes into the first extra slot, right after the selected columns.
                currentSummaryData[originFieldLength] = ResManager.loadKDString("汇总", "FAFDataReviewList2Plugin_1", "macc-faf-formplugin");
                summaryDataList.add(currentSummaryData);
            }
            if (summaryIdList.isEmpty()) {
                logger.info("FAFDataReviewList2Plugin no summary data");
                // With no summary rows, an empty dataset with no columns is returned and the
                // detail table is never queried.
                return Algo.create("PADataReviewList2Plugin").createDataSetBuilder(new RowMeta(new Field[]{})).build();
            }
        }
        final Map<Long, List<Object[]>> summaryIdMappingDetailData = new HashMap<>(16);
        // Details are selected by summary id only; the user's filters reach them only through the
        // summary rows they matched.
        QFilter detailFilter = new QFilter("summaryid", "in", summaryIdList);
        if ("2".equals(showData)) {
            // With showdata "2", only details whose datastatus is 0 are read.
            detailFilter.and(new QFilter("datastatus", "=", 0));
        }
        checkCount(detailTableNumber, detailFilter.toArray(), MX_LIMIT);
        // summaryid is appended after the selected fields, so the copy loop below, bounded by
        // originFieldLength, skips it and it is read separately.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("padatareviewlist2plugin", detailTableNumber, selectFields + ",summaryid", detailFilter.toArray(), null)) {
            final Field[] fields = dataSet.getRowMeta().getFields();
            while (dataSet.hasNext()) {
                final Row row = dataSet.next();
                final Integer collectStatus = row.getInteger("collectstatus");
                final Object[] currentDetailData = new Object[showFieldLength];
                for (int i = 0; i < originFieldLength; i++) {
                    String name = fields[i].getName();
                    if (measureMap.containsKey(name)) {
                        BigDecimal number = row.getBigDecimal(name);
                        // A null measure becomes zero before scaling; for example 1.005 at
                        // precision 2 becomes 1.01 with HALF_UP.
                        if (number == null) {
                            number = BigDecimal.ZERO;
                        }
                        currentDetailData[i] = ("2".equals(measureMap.get(name).measuretype) && (0 == collectStatus || "2".equals(showData))) ? "-" : number.setScale(measureMap.get(name).getPrecision(), RoundingMode.HALF_UP);
                    } else if (fields[i].getDataType() instanceof DateType || fields[i].getDataType() instanceof TimestampType) {
                        currentDetailData[i] = IDataDateUtil.dateToString(row.getDate(name), "yyyy-MM-dd HH:mm:ss");
                    } else {
                        currentDetailData[i] = row.get(name);
                    }
                }
                currentDetailData[originFieldLength] = ResManager.loadKDString("明细", "FAFDataReviewList2Plugin_0", "macc-faf-formplugin");
                Long summaryId = row.getLong("summaryid");
                // Details are grouped by summary id and keep their query order within each group.
                summaryIdMappingDetailData.computeIfAbsent(summaryId, p -> new ArrayList<>(1)).add(currentDetailData);
            }
        }

        Iterator<Object[]> summaryDataIterator = summaryDataList.iterator();
        while (summaryDataIterator.hasNext()) {
            final Object[] next = summaryDataIterator.next();
            // Relies on column 0 holding the row id; a summary row is dropped only when that id is
            // a Long and has no details.
            if (next.length > 0 && next[0] instanceof Long) {
                Long summaryId = Long.parseLong(String.valueOf(next[0]));
                if (!summaryIdMappingDetailData.containsKey(summaryId)) {
                    summaryDataIterator.remove();
                }
            }
        }

        final List<Object[]> resultList = new ArrayList<>(summaryDataList.size() + summaryIdMappingDetailData.size());
        for (Object[] summaryData : summaryDataList) {
            // 格式化汇总行度量精度
            for (Tuple<Integer, Integer> tuple : allMeasureIndex) {
                Object object = summaryData[tuple.item1];
                if (object instanceof BigDecimal) {
                    // Every measure on a summary row is formatted here; a "-" cell is not a
                    // BigDecimal and is left as it is.
                    summaryData[tuple.item1] = FormatUtils.formatNumber(tuple.item2, (BigDecimal) object);
                }
            }
            resultList.add(summaryData);
            // The summary id, taken from column 0, becomes the parent's rowid and the pid of its
            // details.
            Long summaryId = Long.parseLong(String.valueOf(summaryData[0]));
            List<Object[]> summaryDetailData = summaryIdMappingDetailData.get(summaryId);
            // 汇总行数据添加树结构字段
            setObjects2Tree(summaryData, "0", String.valueOf(summaryId), summaryDetailData != null);
            if (summaryDetailData != null) {
                // showdata为2时，用明细数据合计值覆盖汇总行值
                if ("2".equals(showData)) {
                    for (Tuple<Integer, Integer> tuple : ordinaryMeasureIndex) {
                        // Detail cells of type "1" are still scaled BigDecimals at this point,
                        // since they are formatted only further down; details 1.20 and 2.35
                        // therefore sum to 3.55 before formatting.
                        Optional<BigDecimal> reduce = summaryDetailData.stream()
                                .map(p -> p[tuple.item1])
                                .map(p -> p == null ? new BigDecimal(0) : p)
                                .map(p -> (BigDecimal) p)
                                .reduce(BigDecimal::add);
                        reduce.ifPresent(bigDecimal -> summaryData[tuple.item1] = FormatUtils.formatNumber(tuple.item2, bigDecimal));
                    }
                }
                for (Object[] mxValue : summaryDetailData) {
                    // 明细行数据添加树结构字段
                    setObjects2Tree(mxValue, String.valueOf(summaryId), String.valueOf(mxValue[0]), false);
                    // 格式化明细行度量精度
                    for (Tuple<Integer, Integer> tuple : ordinaryMeasureIndex) {
                        Object object = mxValue[tuple.item1];
                        if (object instanceof BigDecimal) {
                            mxValue[tuple.item1] = FormatUtils.formatNumber(tuple.item2, (BigDecimal) object);
                        }
                    }
                }
                // Details follow their parent directly, which keeps the tree rows in
                // parent-then-children order.
                resultList.addAll(summaryDetailData);
            }
        }

        // Column names come from the model, not from the query; the copy below assumes the first
        // originFieldLength of them match the selected columns in order.
        List<Field> fieldList = fAFReportAnalysisModel.getColumnNumbers().stream().map(p -> new Field(p.getNumber(), DataType.StringType)).collect(Collectors.toList());
        Field[] resultFields = new Field[showFieldLength];
        System.arraycopy(fieldList.toArray(new Field[]{}), 0, resultFields, 0, originFieldLength);
        // 格式化度量字段类型为String
        for (Tuple<Integer, Integer> tuple : allMeasureIndex) {
            // Measure columns hold formatted text or "-", so they are typed as String.
            resultFields[tuple.item1].setDataType(DataType.StringType);
        }
        resultFields[originFieldLength] = new Field("report_collectstatus", DataType.StringType);
        resultFields[originFieldLength + 1] = new Field("pid", DataType.StringType);
        resultFields[originFieldLength + 2] = new Field("rowid", DataType.StringType);
        resultFields[originFieldLength + 3] = new Field("isgroupnode", DataType.BooleanType);
        // The result is built from the in-memory rows under the metadata assembled above.
        return Algo.create("PADataReviewList2Plugin").createDataSet(resultList.iterator(), new RowMeta(resultFields));
    }

    /**
     * Writes into the last three slots of the array, so it needs an array of at least three
     * elements; the label slot before them is left unchanged.
     */
    private void setObjects2Tree(Object[] objects, String pid, String rowId, boolean isGroupNode) {
        int length = objects.length;
        objects[length - 1] = isGroupNode;
        objects[length - 2] = rowId;
        objects[length - 3] = pid;
    }

    // 查询数据量超过上限时不查询
    private void checkCount(String tableNumber, QFilter[] paramFilters, int limitCount) {
        ORM orm = ORM.create();
        // Counts with the same filters the later query uses, so the limit applies to the rows that
        // would really be read.
        int count = orm.count("faf.padatareviewlist2plugin", tableNumber, paramFilters);
        if (count > limitCount) {
            throw new KDBizException(ResManager.loadKDString("查询数据量过大，请添加过滤条件缩小查询范围", "FAFDataReviewList2Plugin_2", "macc-faf-formplugin"));
        }
    }
}
