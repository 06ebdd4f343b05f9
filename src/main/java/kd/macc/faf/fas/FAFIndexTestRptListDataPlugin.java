/*
 * Supplies data for the test-calculation report. It uses four fixed columns: index number, index
 * name, value type and value. Each value type returned by calculation becomes one row for the
 * index. When process output is requested, each descendant then gets rows in getDescendants order.
 * getColumns appends any of the four columns the report design lacks, so every data set field has
 * a column.
 */
package kd.macc.faf.fas;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.macc.faf.fas.enums.FAFComparisonEnum;
import kd.macc.faf.fas.index.FAFIndexCalculateHelper;
import kd.macc.faf.fas.index.model.FAFIndex;

/**
 * 指标试计算（pa_fasindex_testcalculate）报表取数：按界面的维度设置计算指标在各值类型下的值，
 * 每个值类型一行；勾选“分析过程数据”时，其后列出公式直接、间接引用的各指标的值
 */
public class FAFIndexTestRptListDataPlugin extends AbstractReportListDataPlugin {

    /**
     * These keys are both the DataSet field names in query and the column field keys in
     * getColumns, so they must stay identical in both.
     */
    private static final String COL_INDEXNUMBER = "indexnumber";
    private static final String COL_INDEXNAME = "indexname";
    private static final String COL_COMPARISONTYPE = "comparisontype";
    private static final String COL_VALUE = "value";

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        RowMeta rowMeta = new RowMeta(new Field[]{
                new Field(COL_INDEXNUMBER, DataType.StringType),
                new Field(COL_INDEXNAME, DataType.StringType),
                new Field(COL_COMPARISONTYPE, DataType.StringType),
                new Field(COL_VALUE, DataType.BigDecimalType)});
        List<Object[]> rows = new ArrayList<>();
        // Without an index id, the report returns an empty data set with the same row meta instead
        // of failing.
        if (queryParam.getCustomParam().get(FAFIndexBusinessHelper.PARAM_PK_VALUE) != null) {
            FAFIndex fasIndex = FAFIndexBusinessHelper.buildFasIndex(queryParam);
            addRows(rows, fasIndex);
            if (fasIndex.isIncludeProcess()) {
                // Each descendant is calculated on its own through addRows, after the root's rows.
                for (FAFIndex child : fasIndex.getDescendants()) {
                    addRows(rows, child);
                }
            }
        }
        return Algo.create(FAFIndexTestRptListDataPlugin.class.getName()).createDataSet(rows, rowMeta);
    }

    private void addRows(List<Object[]> rows, FAFIndex fasIndex) {
        Map<FAFComparisonEnum, BigDecimal> values = FAFIndexCalculateHelper.calculate(fasIndex);
        for (Map.Entry<FAFComparisonEnum, BigDecimal> value : values.entrySet()) {
            // Rows follow the iteration order of the map returned by calculate; the value type is
            // shown by its localized description.
            rows.add(new Object[]{fasIndex.getNumber(), fasIndex.getName(), value.getKey().getDescription(), value.getValue()});
        }
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Only ReportColumn instances count as existing; other column kinds are kept in the result
        // but never match a key.
        Set<String> existKeys = columns.stream().filter(column -> column instanceof ReportColumn)
                .map(column -> ((ReportColumn) column).getFieldKey()).collect(Collectors.toSet());
        // LinkedHashMap keeps appended columns in the order number, name, value type, value. Each
        // array holds the field type, then the caption.
        Map<String, String[]> defaults = new LinkedHashMap<>(4);
        defaults.put(COL_INDEXNUMBER, new String[]{"text", ResManager.loadKDString("指标编码", "FAFIndexTestRptListDataPlugin_0", "macc-faf-formplugin", new Object[0])});
        defaults.put(COL_INDEXNAME, new String[]{"text", ResManager.loadKDString("指标名称", "FAFIndexTestRptListDataPlugin_1", "macc-faf-formplugin", new Object[0])});
        defaults.put(COL_COMPARISONTYPE, new String[]{"text", ResManager.loadKDString("值类型", "FAFIndexTestRptListDataPlugin_2", "macc-faf-formplugin", new Object[0])});
        defaults.put(COL_VALUE, new String[]{"decimal", ResManager.loadKDString("值", "FAFIndexTestRptListDataPlugin_3", "macc-faf-formplugin", new Object[0])});
        List<AbstractReportColumn> result = new ArrayList<>(columns);
        for (Map.Entry<String, String[]> column : defaults.entrySet()) {
            if (!existKeys.contains(column.getKey())) {
                ReportColumn reportColumn = new ReportColumn();
                reportColumn.setFieldKey(column.getKey());
                reportColumn.setFieldType(column.getValue()[0]);
                reportColumn.setCaption(new LocaleString(column.getValue()[1]));
                result.add(reportColumn);
            }
        }
        // The extended list still goes through the base class's column handling.
        return super.getColumns(result);
    }
}
