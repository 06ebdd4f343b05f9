/*
 * Provides a Qing light-analysis page with an index's values, grouped by the dimensions that were
 * left without selected values in a trial calculation. buildFsp writes the index id, comparison
 * type, params and matchs as JSON into the form's open parameters, turning arrays into lists for
 * serialization. getMeta rebuilds the FAFIndex from that JSON, calculates values grouped by the
 * unselected dimensions, caches the result rows as an Algo dataset and stores the cache id in the
 * page cache, then returns the columns. getData reads rows from that cached dataset, so it relies
 * on getMeta having run first for the page. Columns are one string column per group dimension
 * followed by one number column per comparison type.
 */
package kd.macc.faf.fas.qing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.fas.FAFFormulaCalculationDataHelper;
import kd.macc.faf.fas.FAFIndexBusinessHelper;
import kd.macc.faf.fas.enums.FAFComparisonEnum;
import kd.macc.faf.fas.index.FAFIndexCalculateHelper;
import kd.macc.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.faf.fas.index.model.FAFIndex;

/**
 * 指标轻分析数据提供插件：按指标试计算的维度设置，以未选值的各维度为分组计算指标在各值类型下的值，供轻分析使用
 */
public class FAFIndexQingDataProvider extends AbstractFormPlugin implements IQingDataProvider {

    /**
     * Form opened by buildFsp; this plugin serves its Qing data.
     */
    private static final String FORM_ID = "pa_fasindex_qing";

    /**
     * 打开参数：试计算的查询参数（JSON）
     */
    private static final String PARAM_QUERY = "fasIndexQueryParam";

    /**
     * Page cache key under which getMeta stores the dataset cache id and from which getData reads
     * it.
     */
    private static final String CACHE_RESULT_ID = "fasIndexQingResultId";

    /**
     * Column keys are dim_ plus the dimension id and value_ plus the comparison code; the same
     * keys are used in QingMeta and the dataset fields so their columns line up.
     */
    private static final String KEY_DIMENSION_PREFIX = "dim_";
    private static final String KEY_VALUE_PREFIX = "value_";

    /**
     * 结果缓存有效期（分钟）
     */
    private static final int RESULT_TIMEOUT_MINUTES = 10;

    /**
     * 构建指标轻分析界面的打开参数
     * @param queryParam 指标试计算的查询参数：维度参数中值为空的维度作为分组维度
     * @param pkValue 指标ID
     * @return 打开参数
     */
    public static FormShowParameter buildFsp(ReportQueryParam queryParam, Object pkValue) {
        Map<String, Object> customParam = queryParam.getCustomParam();
        Map<String, Object> query = new LinkedHashMap<>();
        query.put(FAFIndexBusinessHelper.PARAM_PK_VALUE, pkValue);
        query.put(FAFIndexBusinessHelper.PARAM_COMPARISONTYPE, customParam.get(FAFIndexBusinessHelper.PARAM_COMPARISONTYPE));
        // Dimension ids become strings and value arrays become lists because the query goes
        // through JSON; a null array becomes an empty list, which later marks that dimension as a
        // grouping dimension.
        Map<Long, Object[]> params = FAFUtils.cast(customParam.get(FAFIndexBusinessHelper.PARAM_PARAMS));
        Map<String, List<Object>> plainParams = new LinkedHashMap<>();
        if (params != null) {
            params.forEach((dimensionId, values) -> plainParams.put(String.valueOf(dimensionId),
                    values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values))));
        }
        query.put(FAFIndexBusinessHelper.PARAM_PARAMS, plainParams);
        List<Map<String, Object>> matchs = FAFUtils.cast(customParam.get(FAFIndexBusinessHelper.PARAM_MATCHS));
        List<Map<String, Object>> plainMatchs = new ArrayList<>();
        if (matchs != null) {
            for (Map<String, Object> match : matchs) {
                Map<String, Object> plainMatch = new LinkedHashMap<>(match);
                Object variable = match.get("variable");
                // Only an Object[] variable is turned into a list; any other value is copied
                // unchanged.
                plainMatch.put("variable", variable instanceof Object[] ? Arrays.asList((Object[]) variable) : variable);
                plainMatchs.add(plainMatch);
            }
        }
        query.put(FAFIndexBusinessHelper.PARAM_MATCHS, plainMatchs);

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORM_ID);
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The record is loaded only for the caption; a missing index gives an empty name instead
        // of an error.
        DynamicObject index = BusinessDataServiceHelper.loadSingleFromCache(pkValue, FAFFormulaCalculationDataHelper.ENTITY_FASINDEX);
        fsp.setCaption(String.format(ResManager.loadKDString("%s轻分析", "FAFIndexQingDataProvider_0", "macc-faf-formplugin", new Object[0]),
                index == null ? "" : index.getString("name")));
        fsp.setCustomParam(PARAM_QUERY, SerializationUtils.toJsonString(query));
        return fsp;
    }

    @Override
    public QingMeta getMeta(String pageId) {
        FAFIndex fasIndex = buildFasIndex();
        List<DynamicObject> groupDimensions = getGroupDimensions(fasIndex);
        // For each comparison type the result maps a group key, the member ids in groupDimensions
        // order, to a value.
        Map<FAFComparisonEnum, Map<List<Object>, BigDecimal>> values = FAFIndexCalculateHelper.calculateGroupBy(fasIndex, groupDimensions);
        // The result is cached before the meta is returned, so the getData calls that follow can
        // read it through the page cache.
        cacheResult(fasIndex, groupDimensions, values);
        return buildQingMeta(fasIndex, groupDimensions);
    }

    @Override
    public QingData getData(String pageId, int startRow, int limit) {
        FAFIndex fasIndex = buildFasIndex();
        // The meta is rebuilt only to get the column order, which matches the dataset because both
        // follow the group dimensions and then the comparisons.
        QingMeta qingMeta = buildQingMeta(fasIndex, getGroupDimensions(fasIndex));
        String cacheId = getPageCache().get(CACHE_RESULT_ID);
        // startRow is reduced by one and clamped at zero, so startRow 1 and startRow 0 both read
        // from the first cached row.
        List<Object[]> rows = Algo.getCacheDataSet(cacheId).getList(Math.max(0, startRow - 1), limit).stream()
                .map(row -> ((AbstractRow) row).values()).collect(Collectors.toList());
        // Each column key maps to its 0-based position in meta order, which is also its position
        // in each row array.
        Map<String, Integer> dataIndex = new LinkedHashMap<>();
        for (Field field : qingMeta.getColumns()) {
            dataIndex.put(field.getKey(), dataIndex.size());
        }
        QingData qingData = new QingData();
        qingData.setRows(rows);
        qingData.setDataindex(dataIndex);
        return qingData;
    }

    // 由打开参数重建指标的计算模型
    private FAFIndex buildFasIndex() {
        String json = this.getView().getFormShowParameter().getCustomParam(PARAM_QUERY);
        Map<String, Object> query = FAFUtils.cast(SerializationUtils.fromJsonString(json, Map.class));
        Map<Long, Object[]> params = new LinkedHashMap<>();
        Map<String, Object> plainParams = FAFUtils.cast(query.get(FAFIndexBusinessHelper.PARAM_PARAMS));
        if (plainParams != null) {
            // Keys go back to Long and list values back to arrays; any value that is not a
            // collection becomes an empty array, so that dimension is not limited.
            plainParams.forEach((dimensionId, values) -> params.put(Long.valueOf(dimensionId),
                    values instanceof Collection ? ((Collection<?>) values).toArray() : new Object[0]));
        }
        // create loads and validates the index again on every call; calculate binds the params and
        // comparison types to a new tree.
        FAFIndex fasIndex = FAFIndexDynamicObject.create(query.get(FAFIndexBusinessHelper.PARAM_PK_VALUE))
                .calculate(params, (String) query.get(FAFIndexBusinessHelper.PARAM_COMPARISONTYPE));
        // The matchs list is shared by the whole tree; a null value leaves it empty.
        fasIndex.setMatchs(FAFUtils.cast(query.get(FAFIndexBusinessHelper.PARAM_MATCHS)));
        return fasIndex;
    }

    // 分组维度：维度参数中未选值的维度，按维度设置的顺序
    private List<DynamicObject> getGroupDimensions(FAFIndex fasIndex) {
        // A null or empty value array marks a grouping dimension; the ids keep the iteration order
        // of the params map.
        List<Object> ids = fasIndex.getParams().entrySet().stream()
                .filter(param -> param.getValue() == null || param.getValue().length == 0)
                .map(Map.Entry::getKey).collect(Collectors.toList());
        // The dimensions are loaded in one batch, and ids with no pa_dimension record get no
        // column.
        Map<Object, DynamicObject> dimensions = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "pa_dimension");
        List<DynamicObject> result = new ArrayList<>(ids.size());
        for (Object id : ids) {
            DynamicObject dimension = dimensions.get(id);
            if (dimension != null) {
                result.add(dimension);
            }
        }
        return result;
    }

    private QingMeta buildQingMeta(FAFIndex fasIndex, List<DynamicObject> groupDimensions) {
        QingMeta qingMeta = new QingMeta();
        for (DynamicObject dimension : groupDimensions) {
            // Dimension columns hold member names, so they are typed as strings.
            qingMeta.addColumn(createField(KEY_DIMENSION_PREFIX + dimension.getLong("id"), dimension.getString("name"), QingFieldType.String.toNumber()));
        }
        for (FAFComparisonEnum comparison : fasIndex.getComparisons()) {
            qingMeta.addColumn(createField(KEY_VALUE_PREFIX + comparison.getCode(), comparison.getDescription(), QingFieldType.Number.toNumber()));
        }
        return qingMeta;
    }

    private static Field createField(String key, String name, int fieldType) {
        Field field = new Field();
        field.setKey(key);
        field.setName(name);
        field.setFieldType(fieldType);
        return field;
    }

    // 结果行：各分组维度成员的名称，其后为各值类型的值；缓存后记下缓存ID
    private void cacheResult(FAFIndex fasIndex, List<DynamicObject> groupDimensions, Map<FAFComparisonEnum, Map<List<Object>, BigDecimal>> values) {
        // The union of group keys across all comparison types, in first-seen order, so a key found
        // under only one type still gets a row, with null for the others.
        Set<List<Object>> keys = new LinkedHashSet<>();
        values.values().stream().filter(map -> map != null).forEach(map -> keys.addAll(map.keySet()));
        List<Map<Object, String>> memberNames = new ArrayList<>(groupDimensions.size());
        // For each group dimension, the member ids at that position across all keys are collected
        // and their names loaded in one call.
        for (int i = 0; i < groupDimensions.size(); i++) {
            // A copy of the loop index, so the lambda below can use it.
            int position = i;
            memberNames.add(FAFIndexCalculateHelper.loadMemberNames(groupDimensions.get(i),
                    keys.stream().map(key -> key.get(position)).collect(Collectors.toList())));
        }
        List<kd.bos.algo.Field> fields = new ArrayList<>();
        for (DynamicObject dimension : groupDimensions) {
            fields.add(new kd.bos.algo.Field(KEY_DIMENSION_PREFIX + dimension.getLong("id"), DataType.StringType));
        }
        for (FAFComparisonEnum comparison : fasIndex.getComparisons()) {
            fields.add(new kd.bos.algo.Field(KEY_VALUE_PREFIX + comparison.getCode(), DataType.BigDecimalType));
        }
        List<Object[]> rows = new ArrayList<>(keys.size());
        for (List<Object> key : keys) {
            Object[] row = new Object[fields.size()];
            for (int i = 0; i < groupDimensions.size(); i++) {
                // A null member id in the key gives a null cell; otherwise the cell holds the name
                // loaded for that id.
                row[i] = key.get(i) == null ? null : memberNames.get(i).get(key.get(i));
            }
            // Value columns start right after the dimension columns; with two group dimensions and
            // comparisons [P, Q], a row is [name1, name2, P value, Q value].
            int column = groupDimensions.size();
            for (FAFComparisonEnum comparison : fasIndex.getComparisons()) {
                Map<List<Object>, BigDecimal> comparisonValues = values.get(comparison);
                row[column++] = comparisonValues == null ? null : comparisonValues.get(key);
            }
            rows.add(row);
        }
        CacheHint cacheHint = CacheHint.getDefault();
        cacheHint.setTimeout(RESULT_TIMEOUT_MINUTES, TimeUnit.MINUTES);
        // The rows and field list become an Algo dataset cached under the hint with the ten-minute
        // timeout.
        String cacheId = Algo.create(FAFIndexQingDataProvider.class.getName())
                .createDataSet(rows, new RowMeta(fields.toArray(new kd.bos.algo.Field[0]))).cache(cacheHint).getCacheId();
        // Replaces any cache id stored by an earlier getMeta on this page.
        getPageCache().put(CACHE_RESULT_ID, cacheId);
    }
}
