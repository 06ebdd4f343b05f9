/*
 * Produces a detail report of rows from an analysis model's query table and the column layout that
 * shows them. Rows are narrowed by the report head filters, by org and period parameters and by an
 * optional rule condition. In batch mode, queryBatchBy selects only ids under those filters and
 * sets the batch sizes, and query then reloads full rows for the ids of the current batch;
 * queryAll loads every row in one pass. Both full loads run rows through a check-condition filter
 * and date formatting, and query also maps precision. The dataQueryModelDTO field is rebuilt by
 * each query method and read by getColumns and replaceProp, so a query method must run on the
 * instance before those.
 */
package kd.macc.faf.bservice.check;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.TextReportColumn;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.dataquery.dto.FAFDataQueryModelDTO;
import kd.macc.faf.dataquery.func.DataDetailFilterFunction;
import kd.macc.faf.dataquery.func.FAFReportDateTimeFormatFunction;
import kd.macc.faf.dataquery.func.FAFReportPrecisionFunction;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.MeasureTypeEnum;
import kd.macc.faf.helper.FAFMeasureHelper;

public class DataDetailReportListDataPlugin extends AbstractReportListDataPlugin {
    /**
     * Model description built from the report parameters. It is reassigned by query, queryBatchBy
     * and queryAll, and it is read without a null check by replaceProp, replaceNestProp and the
     * column builders.
     */
    private FAFDataQueryModelDTO dataQueryModelDTO;

    /**
     * Loads full rows for the current batch only. The batch rows come from the id-only data set
     * returned by queryBatchBy, so each carries an id, and those ids become an in-filter. Any
     * exception, including an absent reportentry, is rethrown as a KDBizException whose message
     * embeds the cause's message.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        try {
            Map<String, Object> customParam = reportQueryParam.getCustomParam();
            dataQueryModelDTO = FAFDataQueryModelDTO.buildOf(reportQueryParam);
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(dataQueryModelDTO.getQueryTableEntityNumber());
            kd.bos.orm.ORM orm = kd.bos.orm.ORM.create();
            // The org dimension's number is the leading sort key of every query in this class.
            String dimensionNumberOfOrg = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.ORG).getString("number");
            String queryFieldsInfo = dataQueryModelDTO.getQueryFieldsInfo();
            // When the query entity has a _markpass field, _markpass_tag is added to the selected
            // fields so the processing functions can read it. It is removed again before
            // returning, so callers never receive that column.
            if (dataEntityType.getAllFields().get("_markpass") != null) {
                queryFieldsInfo += "," + "_markpass_tag";
            }
            IReportBatchQueryInfo byBatchInfo = reportQueryParam.byBatchInfo();
            // The ids in this list are the rows of the current batch, which queryBatchBy sizes at
            // 300 per batch.
            List<Long> idList = byBatchInfo.getCurrentBatchRows().stream()
                    .map(row -> row.getLong("id"))
                    .collect(Collectors.toList());
            // Uses the same sort as queryBatchBy and queryAll: org dimension field first, then
            // newest creation time.
            DataSet dataSet = orm.queryDataSet(DataDetailReportListDataPlugin.class.getName(), dataQueryModelDTO.getQueryTableEntityNumber(),
                    queryFieldsInfo,
                    new QFilter("id", "in", idList).toArray(),
                    String.format("%s,createtime desc", dimensionNumberOfOrg));

            JSONObject reportEntry = (JSONObject) customParam.get("reportentry");
            DataSet ans = this.processReportQueryDataSetForDisplay(dataSet, reportEntry.getLong("checkconditionid"));
            // Precision is applied after the check-condition filter and date formatting. It is
            // given the row meta of the raw data set, not the row meta of the processed one.
            ans = ans.map(new FAFReportPrecisionFunction(dataSet.getRowMeta(), dataQueryModelDTO.getAnaModelId()));
            if (dataEntityType.getAllFields().get("_markpass") != null) {
                ans = ans.removeFields(new String[]{"_markpass_tag"});
            }
            return ans;
        } catch (Exception exception) {
            throw new KDBizException(exception, BosErrorCode.reportQueryError, String.format(ResManager.loadKDString("数据查询失败：%s", "DataDetailReportListDataPlugin_0", "macc-faf-formplugin"), exception.getMessage()));
        }
    }


    /**
     * First step of batch loading. It builds the same filters as queryAll but selects only the id
     * column. It also tells the framework to fetch 300 rows per batch and to cache at most 100000
     * rows. query later turns each batch of ids back into full rows.
     */
    public DataSet queryBatchBy(ReportQueryParam reportQueryParam) {
        try {
            dataQueryModelDTO = FAFDataQueryModelDTO.buildOf(reportQueryParam);
            Map<String, Object> customParam = reportQueryParam.getCustomParam();
            String dimensionNumberOfOrg = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.ORG).getString("number");
            String dimensionNumberOfPeriod = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.PERIOD).getString("number");

            ORM orm = ORM.create();

            List<QFilter> headFilters = reportQueryParam.getFilter().getHeadFilters();
            // Underscore-joined dimension properties are rewritten to dotted paths, and measure
            // values are made BigDecimal, before any filter is added. The rewritten list is the
            // same instance, and the steps below append to it.
            headFilters = replaceProp(headFilters);

            // Only the custom parameters named org and bdperiod become equality filters, on the
            // model's org and period dimension fields. Other keys, such as reportentry or
            // rulecondition, are ignored by this loop.
            for (Map.Entry<String, Object> entry : reportQueryParam.getCustomParam().entrySet()) {
                if ("org".equals(entry.getKey())) {
                    headFilters.add(new QFilter(dimensionNumberOfOrg, "=", entry.getValue()));
                } else if ("bdperiod".equals(entry.getKey())) {
                    headFilters.add(new QFilter(dimensionNumberOfPeriod, "=", entry.getValue()));
                }
            }
            //增加查询规则条件
            if (customParam.get("rulecondition") != null) {
                // The rule condition must already be a QFilter. Any other type fails the cast and
                // surfaces as the wrapped query error.
                headFilters.add((QFilter) customParam.get("rulecondition"));
            }
            DataSet dataSet = orm.queryDataSet(DataDetailReportListDataPlugin.class.getName(), dataQueryModelDTO.getQueryTableEntityNumber(),
                    "id",
                    headFilters.toArray(new QFilter[0]),
                    String.format("%s,createtime desc", dimensionNumberOfOrg));
            IReportBatchQueryInfo byBatchInfo = reportQueryParam.byBatchInfo();
            // These batch settings apply to the id data set returned here; query receives its rows
            // batch by batch.
            byBatchInfo.setCountPerBatch(300);
            byBatchInfo.setMaxRowCountCached(100000);

            return dataSet;
        } catch (Exception exception) {
            throw new KDBizException(exception, BosErrorCode.reportQueryError, String.format(ResManager.loadKDString("数据查询失败：%s", "DataDetailReportListDataPlugin_0", "macc-faf-formplugin"), exception.getMessage()));
        }
    }

    /**
     * Single-pass variant that applies the same filters as queryBatchBy but selects all query
     * fields. It then applies the check-condition filter and date formatting. Unlike query, it
     * applies no precision mapping.
     */
    public DataSet queryAll(ReportQueryParam reportQueryParam) {
        try {
            dataQueryModelDTO = FAFDataQueryModelDTO.buildOf(reportQueryParam);
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(dataQueryModelDTO.getQueryTableEntityNumber());
            Map<String, Object> customParam = reportQueryParam.getCustomParam();
            String dimensionNumberOfOrg = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.ORG).getString("number");
            String dimensionNumberOfPeriod = dataQueryModelDTO.getNecessaryDimensionOfModel(DimensionNecessityEnum.PERIOD).getString("number");
            String queryFieldsInfo = dataQueryModelDTO.getQueryFieldsInfo();
            // As in query, _markpass_tag is fetched only for processing and is stripped before the
            // data set is returned.
            if (dataEntityType.getAllFields().get("_markpass") != null) {
                queryFieldsInfo += "," + "_markpass_tag";
            }
            ORM orm = ORM.create();

            List<QFilter> headFilters = reportQueryParam.getFilter().getHeadFilters();
            headFilters = replaceProp(headFilters);

            for (Map.Entry<String, Object> entry : reportQueryParam.getCustomParam().entrySet()) {
                if ("org".equals(entry.getKey())) {
                    headFilters.add(new QFilter(dimensionNumberOfOrg, "=", entry.getValue()));
                } else if ("bdperiod".equals(entry.getKey())) {
                    headFilters.add(new QFilter(dimensionNumberOfPeriod, "=", entry.getValue()));
                }
            }
            //增加查询规则条件
            if (customParam.get("rulecondition") != null) {
                headFilters.add((QFilter) customParam.get("rulecondition"));
            }
            DataSet dataSet = orm.queryDataSet(DataDetailReportListDataPlugin.class.getName(), dataQueryModelDTO.getQueryTableEntityNumber(),
                    queryFieldsInfo,
                    headFilters.toArray(new QFilter[0]),
                    String.format("%s,createtime desc", dimensionNumberOfOrg));

            // reportentry must be a JSONObject that carries checkconditionid. A null or a
            // different type fails here and is wrapped into the query error.
            JSONObject reportEntry = (JSONObject) customParam.get("reportentry");
            DataSet ans = this.processReportQueryDataSetForDisplay(dataSet, reportEntry.getLong("checkconditionid"));
            if (dataEntityType.getAllFields().get("_markpass") != null) {
                ans = ans.removeFields(new String[]{"_markpass_tag"});
            }
            return ans;
        } catch (Exception exception) {
            throw new KDBizException(exception, BosErrorCode.reportQueryError, String.format(ResManager.loadKDString("数据查询失败：%s", "DataDetailReportListDataPlugin_0", "macc-faf-formplugin"), exception.getMessage()));
        }
    }

    /**
     * Filters by the check condition first and formats date-time fields second. The formatter is
     * given the row meta of the filtered set, so formatting only sees rows that passed the
     * condition.
     */
    public DataSet processReportQueryDataSetForDisplay(DataSet dataSet, Long conditionId) {
        // 过滤函数
        dataSet = dataSet.filter(new DataDetailFilterFunction(dataSet.getRowMeta(),conditionId));
        // 时间字段格式处理
        dataSet = dataSet.map(new FAFReportDateTimeFormatFunction(dataSet.getRowMeta()));
        return dataSet;
    }


    /**
     * Appends, after any columns passed in, the hidden id column, then the highlighted columns,
     * then the remaining dimension columns, then the remaining measure columns, and hands the list
     * to the base implementation. A column is highlighted when its field key is in the
     * conditionfield parameter. For example, with conditionfield [customer.name, amount], those
     * two columns move ahead of the rest, dimension before measure, and share one foreground
     * colour.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> allColumns) throws Throwable {
        try {
            List<String> conditionField = Collections.emptyList();
            DataCheckResultEnum resultEnum = null;
            // Without query parameters the map is empty, so no column is highlighted and the
            // colour stays black.
            Map<String, Object> customParam = getQueryParam() == null ? Collections.emptyMap() : getQueryParam().getCustomParam();
            if (customParam.get("conditionfield") != null) {
                conditionField = (List<String>) customParam.get("conditionfield");
            }
            // The prompt mode selects the highlight colour through DataCheckResultEnum. A null or
            // empty mode leaves it at #000000.
            if (customParam.get("promptmode") != null && StringUtils.isNotEmpty(customParam.get("promptmode").toString())) {
                resultEnum = DataCheckResultEnum.getEnum(customParam.get("promptmode").toString());
            }
            // One ColumnStyle object is shared by every highlighted column.
            ColumnStyle columnStyle = new ColumnStyle();
            columnStyle.setForeColor(resultEnum == null ? "#000000" : resultEnum.getForeColor());
            List<AbstractReportColumn> priorityColumn = new ArrayList<>(10);
            // The id column is hidden and is never a hyperlink; it precedes every column built
            // below.
            allColumns.add(createTextColumn("id", "id", false, true));

            // 维度列
            List<AbstractReportColumn> dimensionReportColumn = createDimensionReportColumn();
            // Removing through the iterator moves matched dimension columns out during the loop.
            // Text, combo and decimal cover every column type that createDimensionReportColumn
            // builds.
            Iterator<AbstractReportColumn> iterator = dimensionReportColumn.iterator();
            while (iterator.hasNext()) {
                AbstractReportColumn dim = iterator.next();
                if (dim instanceof TextReportColumn) {
                    TextReportColumn textColumn = (TextReportColumn) dim;
                    if (conditionField.contains(textColumn.getFieldKey())) {
                        textColumn.setStyle(columnStyle);
                        priorityColumn.add(textColumn);
                        iterator.remove();
                    }
                } else if (dim instanceof ComboReportColumn) {
                    ComboReportColumn comboColumn = (ComboReportColumn) dim;
                    if (conditionField.contains(comboColumn.getFieldKey())) {
                        comboColumn.setStyle(columnStyle);
                        priorityColumn.add(comboColumn);
                        iterator.remove();
                    }
                } else if (dim instanceof DecimalReportColumn) {
                    DecimalReportColumn decColumn = (DecimalReportColumn) dim;
                    if (conditionField.contains(decColumn.getFieldKey())) {
                        decColumn.setStyle(columnStyle);
                        priorityColumn.add(decColumn);
                        iterator.remove();
                    }
                }
            }

            // 度量列
            List<AbstractReportColumn> measureReportColumn = createMeasureReportColumn();
            // Every measure column is built as a decimal column, so only that type is checked.
            Iterator<AbstractReportColumn> measureIterator = measureReportColumn.iterator();
            while (measureIterator.hasNext()) {
                AbstractReportColumn measure = measureIterator.next();
                if (measure instanceof DecimalReportColumn) {
                    DecimalReportColumn decColumn = (DecimalReportColumn) measure;
                    if (conditionField.contains(decColumn.getFieldKey())) {
                        decColumn.setStyle(columnStyle);
                        priorityColumn.add(decColumn);
                        measureIterator.remove();
                    }
                }
            }
            // The order of these three additions fixes the display order of the built columns.
            allColumns.addAll(priorityColumn);
            allColumns.addAll(dimensionReportColumn);
            allColumns.addAll(measureReportColumn);
            return super.getColumns(allColumns);
        } catch (Exception exception) {
            throw new KDBizException(exception, BosErrorCode.reportQueryError, String.format(ResManager.loadKDString("数据查询列构建失败：%s", "DataDetailReportListDataPlugin_1", "macc-faf-formplugin"), exception.getMessage()));
        }
    }


    /**
     * 创建文本列
     *
     * @param columnKey     列标识
     * @param columnCaption 列名称
     * @param isHyperlink   是否超链接
     * @param isHide        是否隐藏
     * @return AbstractReportColumn 文本列
     */
    private AbstractReportColumn createTextColumn(String columnKey, String columnCaption, boolean isHyperlink, boolean isHide) {
        // Plain text column. It is used for the hidden id, for default-type dimensions, for
        // date-time fields and for any field type not handled separately.
        TextReportColumn textReportColumn = new TextReportColumn();
        textReportColumn.setFieldKey(columnKey);
        textReportColumn.setCaption(new LocaleString(columnCaption));
        textReportColumn.setFieldType("text");
        textReportColumn.setHyperlink(isHyperlink);
        textReportColumn.setHide(isHide);
        return textReportColumn;
    }

    /**
     * @Description 生成维度列信息
     **/
    private List<AbstractReportColumn> createDimensionReportColumn() {
        // Columns follow the iteration order of the dimension-to-fields map and, within each
        // dimension, the order of its field list.
        List<AbstractReportColumn> dimensionReportColumns = new ArrayList<>(8);
        Map<String, List<String>> dimensionNumberFieldNumbersMap = dataQueryModelDTO.getDimensionNumberFieldNumbersMap();
        Map<String, List<String>> dimensionNumberFieldNamesMap = dataQueryModelDTO.getDimensionNumberFieldNamesMap();
        QFilter systemFilter = new QFilter("system", "=", dataQueryModelDTO.getAnaSystemId());
        QFilter numberFilter = new QFilter("number", "in", dimensionNumberFieldNumbersMap.keySet());
        // Dimensions are loaded from the cache by analysis system and number. A number in the map
        // with no loaded record stops the whole build with a "dimension does not exist" error.
        Collection<DynamicObject> dimensionDys = BusinessDataServiceHelper.loadFromCache("pa_dimension", new QFilter[]{systemFilter, numberFilter}).values();
        for (Map.Entry<String, List<String>> dimensionEntry : dimensionNumberFieldNumbersMap.entrySet()) {
            String dimensionNumber = dimensionEntry.getKey();
            DynamicObject dimension = dimensionDys.stream()
                    .filter(dy -> dimensionNumber.equals(dy.getString("number")))
                    .findFirst().orElseThrow(() -> new KDBizException(String.format(ResManager.loadKDString("[报表查询失败] : 维度%s不存在", "DataDetailReportListDataPlugin_2", "macc-faf-formplugin"), dimensionNumber)));
            MainEntityType fieldEntityType = null;
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
            // DENUMS and default dimension types give one column keyed by the dimension number and
            // skip the field loop through continue. DATABASE and ASSISTANTDATA fall out of the
            // switch and get one column per configured field.
            switch (dimensionTypeEnum) {
                case DATABASE:
                    // DATABASE dimension fields are resolved against the entity named by the
                    // dimension source.
                    String dimensionSourceNumber = dimension.getDynamicObject("dimensionsource").getString("number");
                    fieldEntityType = EntityMetadataCache.getDataEntityType(dimensionSourceNumber);
                    break;
                case DENUMS:
                    String dimensionReportNumberOfCombo = dimension.getString("number");
                    String dimensionReportNameOfCombo = dimension.getString("name");
                    List<ValueMapItem> comboItems = dimension.getDynamicObjectCollection("entryentityenums").stream()
                            .map(dy -> new ValueMapItem(null, dy.getString("value"), new LocaleString(dy.getString("title")))).collect(Collectors.toList());
                    dimensionReportColumns.add(createComboColumn(dimensionReportNumberOfCombo, dimensionReportNameOfCombo, comboItems));
                    continue;
                case ASSISTANTDATA:
                    break;
                default:
                    String dimensionReportNumberOfText = dimension.getString("number");
                    String dimensionReportNameOfText = dimension.getString("name");
                    dimensionReportColumns.add(createTextColumn(dimensionReportNumberOfText, dimensionReportNameOfText, false, false));
                    continue;
            }
            // ASSISTANTDATA leaves the entity type null, so its fields are resolved against
            // bos_assistantdata_detail.
            if (fieldEntityType == null) {
                fieldEntityType = EntityMetadataCache.getDataEntityType("bos_assistantdata_detail");
            }
            // 处理属性值为 combo,basedata,decimal,date 四种类型的维度
            MainEntityType tmpEntityType;
            List<String> dimensionFieldNumberList = dimensionEntry.getValue();
            for (String dimensionFieldNumber : dimensionFieldNumberList) {
                // Blank field numbers are skipped and produce no column.
                if (StringUtils.isNotBlank(dimensionFieldNumber)) {
                    // A field number is a dotted path, and each segment before the last must be a
                    // basedata property; each such step moves to that basedata's entity. For
                    // example, group.name reads group on the source entity, moves to its base
                    // entity, and looks up name there. A segment that is not basedata before the
                    // last one throws the column-creation error.
                    String[] shortFieldNumbers = dimensionFieldNumber.split("\\.");
                    tmpEntityType = fieldEntityType;
                    for (int i = 0; i < shortFieldNumbers.length - 1; i++) {
                        DynamicProperty property = tmpEntityType.getProperty(shortFieldNumbers[i]);
                        if (property instanceof BasedataProp) {
                            String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                            tmpEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                        } else if (i != shortFieldNumbers.length - 1) {
                            throw new KDBizException(String.format(ResManager.loadKDString("[报表查询失败] : 创建基础资料类型维度的报表列失败,维度为{%1$s},维度字段为{%2$s}", "DataDetailReportListDataPlugin_3", "macc-faf-formplugin"), dimensionNumber, dimensionFieldNumber));
                        }
                    }
                    // The key joins the dimension number and the field path, e.g.
                    // customer.group.name. The caption joins the dimension name with the field
                    // name at the same index in the names map, so duplicate field numbers all take
                    // the name of their first occurrence.
                    String dimensionReportNumber = String.format("%1$s.%2$s", dimension.getString("number"), dimensionFieldNumber);
                    String dimensionReportName = String.format("%1$s.%2$s", dimension.getString("name"), dimensionNumberFieldNamesMap.get(dimensionNumber).get(dimensionFieldNumberList.indexOf(dimensionFieldNumber)));
                    // The leaf property picks the column type. Combo keeps the property's items,
                    // and decimal gets scale 2 without a hyperlink. Date-time, every other type,
                    // and a property not found on the entity all become text.
                    DynamicProperty property = tmpEntityType.getProperty(shortFieldNumbers[shortFieldNumbers.length - 1]);
                    if (property instanceof ComboProp) {
                        List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                        dimensionReportColumns.add(createComboColumn(dimensionReportNumber, dimensionReportName, comboItems));
                    } else if (property instanceof DateTimeProp) {
                        dimensionReportColumns.add(createTextColumn(dimensionReportNumber, dimensionReportName,  false, false));
                    } else if (property instanceof DecimalProp) {
                        dimensionReportColumns.add(createDecimalColumn(dimensionReportNumber, dimensionReportName, false, Integer.valueOf(2)));
                    } else {
                        dimensionReportColumns.add(createTextColumn(dimensionReportNumber, dimensionReportName,  false, false));
                    }
                }
            }
        }
        return dimensionReportColumns;
    }

    /**
     * @Description 创建度量列
     **/
    private List<AbstractReportColumn> createMeasureReportColumn() {
        List<AbstractReportColumn> measureReportColumns = new ArrayList<>(8);
        List<String> measureNumbers = dataQueryModelDTO.getMeasureNumbers();
        QFilter systemFilter = new QFilter("system", "=", dataQueryModelDTO.getAnaSystemId());
        QFilter numberFilter = new QFilter("number", "in", measureNumbers);
        // Measures are loaded from the cache by analysis system and by the model's measure
        // numbers.
        Collection<DynamicObject> measureDys = BusinessDataServiceHelper.loadFromCache("pa_measure", new QFilter[]{systemFilter, numberFilter}).values();
        Map<String, Integer> precisionMap;
        try {
            // Scales come from the analysis model's measure entries and its analysis_system_id.
            // Any exception here, including an absent model, is reported as one generic
            // custom-precision error.
            DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(dataQueryModelDTO.getAnaModelId(), "pa_analysismodel");
            List<String> measureNumberList = analysisModel.getDynamicObjectCollection("measure_entry").stream().map(x -> x.getDynamicObject("measure").getString("number")).collect(Collectors.toList());
            precisionMap = FAFMeasureHelper.getMeasureScaleMap(
                    analysisModel.getLong("analysis_system_id"), measureNumberList);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("模型解析自定义精度失败。", "DataDetailReportListDataPlugin_5", "macc-faf-formplugin"));
        }

        // Columns follow the order of the model's measure numbers, and a number with no loaded
        // record throws. Ordinary measures become hyperlink columns and others do not. A measure
        // absent from the scale map gets scale 2 in createDecimalColumn.
        for (String measureNumber : measureNumbers) {
            DynamicObject measure = measureDys.stream().filter(dy -> measureNumber.equals(dy.getString("number"))).findFirst().orElseThrow(
                    () -> new KDBizException(String.format(ResManager.loadKDString("[报表查询失败] : 度量%s不存在", "DataDetailReportListDataPlugin_4", "macc-faf-formplugin"), measureNumber)));
            boolean isCommonMeasure = MeasureTypeEnum.ORDINARY == MeasureTypeEnum.getEnum(measure.getString("measuretype"));
            measureReportColumns.add(createDecimalColumn(measure.getString("number"), measure.getString("name"), isCommonMeasure, precisionMap.get(measure.getString("number"))));
        }
        return measureReportColumns;
    }

    /**
     * 创建枚举列
     *
     * @param columnKey     列标识
     * @param columnCaption 列名称
     * @param comboItems    枚举集合
     */
    private AbstractReportColumn createComboColumn(String columnKey, String columnCaption, List<ValueMapItem> comboItems) {
        // create combo column
        ComboReportColumn comboReportColumn = new ComboReportColumn();
        comboReportColumn.setFieldKey(columnKey);
        comboReportColumn.setCaption(new LocaleString(columnCaption));
        comboReportColumn.setFieldType("combofield");
        // Items are set only when the list is non-empty, so a dimension with no enum entries
        // yields a combo column without items.
        if (!CollectionUtils.isEmpty(comboItems)) {
            comboReportColumn.setComboItems(comboItems);
        }
        return comboReportColumn;
    }

    /**
     * 创建数值列
     *
     * @param columnKey     列标识
     * @param columnCaption 列名称
     * @param isHyperlink   是否超链接
     * @param precision     精度
     */
    private AbstractReportColumn createDecimalColumn(String columnKey, String columnCaption,
                                                     boolean isHyperlink, Integer precision) {
        DecimalReportColumn decimalReportColumn = new DecimalReportColumn();
        decimalReportColumn.setFieldKey(columnKey);
        decimalReportColumn.setCaption(new LocaleString(columnCaption));
        decimalReportColumn.setFieldType("decimal");
        decimalReportColumn.setHyperlink(isHyperlink);
        // A null precision defaults to scale 2; for example, a measure absent from the scale map
        // shows two decimals. Zero values are shown, and trailing zeros up to the scale are kept.
        decimalReportColumn.setScale(precision == null ? 2 : precision);
        decimalReportColumn.setNoDisplayScaleZero(false);
        decimalReportColumn.setZeroShow(true);
        decimalReportColumn.setNeedFormat(true);

        return decimalReportColumn;
    }

    /**
     * Adapts head filters in place and returns the same list. Underscore-joined prefixes are
     * tested in growing order, up to all segments but the last. The first prefix that names a
     * model dimension ends the test, and that prefix is joined to the rest with a dot. For
     * customer_group_name with dimension customer, the prefix customer matches and the property
     * becomes customer.group_name, so only that one separator turns into a dot.
     */
    public List<QFilter> replaceProp(List<QFilter> headFilters){
        Map<String, List<String>> dimensionNumberFieldNumbersMap = dataQueryModelDTO.getDimensionNumberFieldNumbersMap();
        List<String> measureNumbers = dataQueryModelDTO.getMeasureNumbers();
        for (QFilter headFilter : headFilters){
            String property = headFilter.getProperty();
            if (property.contains("_")) {
                String[] split = property.split("_");
                StringBuilder propSb = new StringBuilder(split[0]);
                for (int i = 1; i < split.length; i++) {
                    if(dimensionNumberFieldNumbersMap.get(propSb.toString()) != null){
                        // append(".") runs before the substring argument is evaluated. The
                        // substring therefore starts one character past the prefix and drops the
                        // underscore that follows it.
                        headFilter.__setProperty(propSb.append(".").append(property.substring(propSb.length())).toString());
                        break;
                    }
                    propSb.append("_").append(split[i]);
                }
            }
            // The measure test uses the property as it was read before any rewrite. Its value
            // becomes a BigDecimal, and null becomes 0. A non-numeric value throws
            // NumberFormatException, which the calling query method wraps.
            if (measureNumbers.contains(property)) {
                headFilter.__setValue(new BigDecimal(headFilter.getValue() == null ? "0" : headFilter.getValue().toString()));
            }
            // Nested conditions attached to this filter are rewritten by the same rules through
            // replaceNestProp.
            if (!headFilter.getNests(true).isEmpty()) {
                replaceNestProp(headFilter.getNests(true));
            }
        }
        return headFilters;
    }

    /**
     * Applies the replaceProp rewrite to the filter inside each nest and recurses into deeper
     * nests until a filter has none. Like replaceProp, it changes the filters in place.
     */
    public void replaceNestProp(List<QFilter.QFilterNest> headFilters){
        Map<String, List<String>> dimensionNumberFieldNumbersMap = dataQueryModelDTO.getDimensionNumberFieldNumbersMap();
        List<String> measureNumbers = dataQueryModelDTO.getMeasureNumbers();
        for (QFilter.QFilterNest headFilter : headFilters){
            QFilter filter = headFilter.getFilter();
            String property = filter.getProperty();
            if (property.contains("_")) {
                String[] split = property.split("_");
                StringBuilder propSb = new StringBuilder(split[0]);
                for (int i = 1; i < split.length; i++) {
                    if(dimensionNumberFieldNumbersMap.get(propSb.toString()) != null){
                        filter.__setProperty(propSb.append(".").append(property.substring(propSb.length())).toString());
                        break;
                    }
                    propSb.append("_").append(split[i]);
                }
            }
            if (measureNumbers.contains(property)) {
                filter.__setValue(new BigDecimal(filter.getValue() == null ? "0" : filter.getValue().toString()));
            }
            if (!filter.getNests(true).isEmpty()) {
                replaceNestProp(filter.getNests(true));
            }
        }
    }
}
