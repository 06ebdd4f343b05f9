/*
 * Feeds analysis model data to a Qing analysis page opened from a data query. buildFsp flattens
 * the query's filter items into JSON held as a custom open parameter. getMeta and getData each
 * rebuild the query model from that parameter and derive the same column list from the model's
 * dimensions and measures. getMeta uses the list for field metadata and getData for the data rows.
 * Column keys are the field paths with dots replaced by underscores, and getData maps each key to
 * its position in the row arrays.
 */
package kd.macc.faf.dataquery.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.dataquery.dto.FAFDataQueryModelDTO;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.helper.FAFDimensionHelper;

/**
 * 数据查询的轻分析数据提供插件：按数据查询的条件查询模型数据，各维度（字段）、度量为轻分析的字段
 */
public class FAFDataQueryQingDataProvider extends AbstractFormPlugin implements IQingDataProvider {

    private static final String FORM_ID = "faf_dataquery_qing";
    // 打开参数：数据查询的过滤项（JSON，资料为其ID，日期为毫秒数）
    private static final String PARAM_QUERY = "dataQueryParam";

    /**
     * 构建数据查询轻分析界面的打开参数
     * @param queryParam 数据查询的查询参数
     * @return 打开参数
     */
    public static FormShowParameter buildFsp(ReportQueryParam queryParam) {
        // A LinkedHashMap keeps the filter items in their original order in the JSON; if a
        // property name repeats, only its last value is kept.
        Map<String, Object> items = new LinkedHashMap<>();
        for (FilterItemInfo item : queryParam.getFilter().getFilterItems()) {
            items.put(item.getPropName(), plain(item.getValue()));
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORM_ID);
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setCaption(ResManager.loadKDString("数据查询轻分析", "FAFDataQueryQingDataProvider_0", "macc-faf-formplugin", new Object[0]));
        fsp.setCustomParam(PARAM_QUERY, SerializationUtils.toJsonString(items));
        return fsp;
    }

    @Override
    public QingMeta getMeta(String pageId) {
        QingMeta qingMeta = new QingMeta();
        // getData derives its columns through the same call, so these metadata columns follow the
        // same order as the row values.
        for (Column column : getColumns(buildQueryModel())) {
            Field field = new Field();
            field.setKey(column.key);
            field.setName(column.caption);
            field.setFieldType(column.type.toNumber());
            qingMeta.addColumn(field);
        }
        return qingMeta;
    }

    @Override
    public QingData getData(String pageId, int startRow, int limit) {
        FAFDataQueryModelDTO queryModel = buildQueryModel();
        List<Column> columns = getColumns(queryModel);
        // The select list is each column's field path, for example a dimension number joined to a
        // chosen property, read from the model's query table.
        String selectFields = columns.stream().map(column -> column.field).collect(Collectors.joining(","));
        List<Object[]> rows = new ArrayList<>();
        int index = 0;
        // try-with-resources closes the DataSet even when the loop breaks early once the page is
        // full.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(FAFDataQueryQingDataProvider.class.getName(),
                queryModel.getQueryTableEntityNumber(), selectFields, queryModel.getQueryFilter(), null)) {
            for (Row row : dataSet) {
                // startRow is treated as 1-based. Example: startRow 1 skips nothing, and startRow
                // 11 skips indexes 0 to 9 and starts at the eleventh row. A startRow of 0 or less
                // skips nothing.
                if (index++ < startRow - 1) {
                    continue;
                }
                // Checked after the skip, so at most limit rows are kept; a limit of 0 or less
                // returns no rows.
                if (rows.size() >= limit) {
                    break;
                }
                Object[] values = new Object[columns.size()];
                for (int i = 0; i < values.length; i++) {
                    Object value = row.get(columns.get(i).field);
                    Map<String, String> enumNames = columns.get(i).enumNames;
                    // Enum dimensions replace the stored value with its display name; a value with
                    // no mapping keeps its own text, and nulls stay null.
                    values[i] = enumNames == null || value == null ? value : enumNames.getOrDefault(value.toString(), value.toString());
                }
                rows.add(values);
            }
        }
        // Positions are assigned in column order, which is the order in which the row values were
        // filled above.
        Map<String, Integer> dataIndex = new LinkedHashMap<>();
        for (Column column : columns) {
            dataIndex.put(column.key, dataIndex.size());
        }
        QingData qingData = new QingData();
        qingData.setRows(rows);
        qingData.setDataindex(dataIndex);
        return qingData;
    }

    private FAFDataQueryModelDTO buildQueryModel() {
        // Reads the parameter written by buildFsp, parses it as a plain map and replays each entry
        // as a filter item before building the query model.
        String json = this.getView().getFormShowParameter().getCustomParam(PARAM_QUERY);
        Map<String, Object> items = FAFUtils.cast(SerializationUtils.fromJsonString(json, Map.class));
        ReportQueryParam queryParam = new ReportQueryParam();
        items.forEach((propName, value) -> queryParam.getFilter().addFilterItem(propName, value, "67"));
        return FAFDataQueryModelDTO.buildOf(queryParam);
    }

    // 轻分析字段：基础资料、辅助资料维度按模型所选字段，其他维度为维度本身，其后为各度量
    private static List<Column> getColumns(FAFDataQueryModelDTO queryModel) {
        // Dimensions come first, in entry order, and all measures follow, so the same model always
        // yields the same column order.
        DynamicObject model = FAFAnalysisModelHelper.loadAnalysisModel(queryModel.getAnaModelId());
        List<Column> columns = new ArrayList<>();
        for (DynamicObject entry : model.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            String number = dimension.getString("number");
            String name = dimension.getString("name");
            DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
            if (DimensionTypeEnum.DATABASE == type || DimensionTypeEnum.ASSISTANTDATA == type) {
                // For base data and assistant data dimensions, the query model keeps the chosen
                // field numbers and their names as parallel lists keyed by dimension number. Both
                // lists are expected to exist for every such dimension.
                List<String> fieldNumbers = queryModel.getDimensionNumberFieldNumbersMap().get(number);
                List<String> fieldNames = queryModel.getDimensionNumberFieldNamesMap().get(number);
                for (int i = 0; i < fieldNumbers.size(); i++) {
                    // Blank field numbers are skipped, and when the name list is shorter the field
                    // number serves as the caption. Example: dimension org with field number gives
                    // the path org.number and the key org_number.
                    if (StringUtils.isNotBlank(fieldNumbers.get(i))) {
                        String fieldName = i < fieldNames.size() ? fieldNames.get(i) : fieldNumbers.get(i);
                        columns.add(new Column(number + "." + fieldNumbers.get(i), name + "." + fieldName, QingFieldType.String));
                    }
                }
            } else {
                // Every other dimension is one column: date dimensions are typed Date and all
                // others String.
                Column column = new Column(number, name, DimensionTypeEnum.DATE == type ? QingFieldType.Date : QingFieldType.String);
                if (DimensionTypeEnum.DENUMS == type) {
                    // When two items share a value, the first item's name is kept.
                    column.enumNames = FAFDimensionHelper.getValueMapItems(dimension).stream()
                            .collect(Collectors.toMap(ValueMapItem::getValue, item -> item.getName().toString(), (a, b) -> a));
                }
                columns.add(column);
            }
        }
        for (DynamicObject entry : model.getDynamicObjectCollection("measure_entry")) {
            DynamicObject measure = entry.getDynamicObject("measure");
            // Each measure becomes a Number column whose path and key are the measure number.
            columns.add(new Column(measure.getString("number"), measure.getString("name"), QingFieldType.Number));
        }
        return columns;
    }

    // 过滤项的值转为可序列化的值：资料为其ID，多选资料为ID列表，日期为毫秒数
    private static Object plain(Object value) {
        // A row that carries fbasedataid is unwrapped to the record held there, recursively; any
        // other entity gives its primary key.
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            return obj.containsProperty("fbasedataid") ? plain(obj.get("fbasedataid")) : obj.getPkValue();
        }
        if (value instanceof Collection) {
            // Collections are converted element by element into a list.
            return ((Collection<?>) value).stream().map(FAFDataQueryQingDataProvider::plain).collect(Collectors.toList());
        }
        // Dates become epoch milliseconds; all other values pass through unchanged.
        return value instanceof Date ? ((Date) value).getTime() : value;
    }

    /**
     * One Qing column: field is the query path, key is that path with dots replaced by
     * underscores, caption is the display name, and enumNames is the value-to-name map of an enum
     * dimension, otherwise null.
     */
    private static class Column {
        private final String field;
        private final String key;
        private final String caption;
        private final QingFieldType type;
        private Map<String, String> enumNames;

        Column(String field, String caption, QingFieldType type) {
            this.field = field;
            this.key = field.replace('.', '_');
            this.caption = caption;
            this.type = type;
        }
    }
}
