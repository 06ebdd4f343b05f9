/*
 * Computes index values for the value types selected on a calculation model, either as one total
 * or grouped by chosen dimensions. A Calculation instance walks the index tree. A base index sums
 * its measure over its analysis model's data table, using filters built from fixed conditions,
 * dimension parameters, match settings and optionally a replacement period list. A composite index
 * evaluates its formula over its children's values for each group key. Previous-period and
 * same-period-last-year values rerun this with comparison periods found in the period master data,
 * and growth rates divide the difference by the absolute comparison value. Results are memoized
 * per index and period list within one run, and only ungrouped base values use the shared result
 * cache.
 */
package kd.macc.faf.fas.index;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.fas.FAFFormulaCalculationDataHelper;
import kd.macc.faf.fas.FAFIndexBusinessHelper;
import kd.macc.faf.fas.dto.FAFDateRange;
import kd.macc.faf.fas.enums.FAFComparisonEnum;
import kd.macc.faf.fas.enums.FAFParamsCompareEnum;
import kd.macc.faf.fas.enums.FAFSystemVariableEnum;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.fas.service.helper.FAFCalcCacheServiceHelper;
import kd.macc.faf.helper.FAFDimensionHelper;

/**
 * 指标计算帮助类
 * <p>
 * 基础指标：在其分析模型的数据表中，按取数条件（汇总行、指标固定的维度条件、维度参数、日期范围与匹配变量）
 * 汇总其度量；复合指标：按公式对引用指标的值进行运算。上期值、上年同期值把期间维度的所选期间换为对比期间后计算，
 * 环比、同比增长率为 (本期值 - 对比值) / |对比值|。
 */
public class FAFIndexCalculateHelper {

    /**
     * Algorithm key for the DataSet queries run by computeBase.
     */
    private static final String ALGO_KEY = FAFIndexCalculateHelper.class.getName();

    /**
     * Applied only when the data table has this field: base indexes then sum only rows whose
     * collect status is "1".
     */
    private static final String F_COLLECTSTATUS = "collectstatus";
    private static final String COLLECTSTATUS_SUMMARY = "1";

    private static final String MATCH_DIMENSIONID = "dimensionid";
    private static final String MATCH_COMPARETYPE = "comparetype";
    private static final String MATCH_VARIABLE = "variable";

    private static final String F_PERIODYEAR = "periodyear";
    private static final String F_PERIODNUMBER = "periodnumber";
    private static final String F_PERIODTYPE = "periodtype";
    private static final String F_ISADJUSTPERIOD = "isadjustperiod";

    /**
     * Rates are divided at 10 decimals and later trimmed to 2 to 6 decimals for display by
     * normalize.
     */
    private static final int RATE_SCALE = 10;
    private static final int MIN_SHOW_SCALE = 2;
    private static final int MAX_SHOW_SCALE = 6;

    /**
     * Key of the single value in ungrouped results. It is an empty list, matching the key
     * computeBase builds from an empty groupFields.
     */
    private static final List<Object> NO_GROUP = Collections.emptyList();

    /**
     * 计算指标在各值类型下的值，基础指标的值使用并写入计算结果缓存
     * @param fasIndex 绑定了维度参数与值类型的计算模型
     * @return 值类型到值的映射，按值类型的选择顺序；值为null表示无法计算（如除数为0、对比期间不存在）
     * @throws KDBizException 取数条件有误、需要对比值却没有所选期间等
     */
    public static Map<FAFComparisonEnum, BigDecimal> calculate(FAFIndex fasIndex) {
        // Ungrouped with caching enabled. Each comparison's NO_GROUP entry is unwrapped, and a
        // null map (no comparison period, or a child without a value) becomes a null value.
        Map<FAFComparisonEnum, Map<List<Object>, BigDecimal>> grouped = new Calculation(fasIndex, Collections.emptyList(), true).run();
        Map<FAFComparisonEnum, BigDecimal> result = new LinkedHashMap<>();
        grouped.forEach((comparison, values) -> result.put(comparison, values == null ? null : values.get(NO_GROUP)));
        return result;
    }

    /**
     * 按维度分组计算指标在各值类型下的值（不使用缓存），用于轻分析
     * @param fasIndex 绑定了维度参数与值类型的计算模型
     * @param groupDimensions 分组维度
     * @return 值类型到“分组值（与分组维度一一对应：基础资料为其ID）→ 值”的映射
     * @throws KDBizException 取数条件有误、需要对比值却没有所选期间等
     */
    public static Map<FAFComparisonEnum, Map<List<Object>, BigDecimal>> calculateGroupBy(FAFIndex fasIndex, List<DynamicObject> groupDimensions) {
        // Caching is disabled here; the Calculation constructor also disables it whenever groups
        // are given.
        return new Calculation(fasIndex, groupDimensions, false).run();
    }

    // 把维度值转换为模型数据表中该维度取值的类型，无效时报错
    private static Object convertDimensionValue(DynamicObject dimension, Object value) {
        Class<?> type = FAFIndexBusinessHelper.getDimensionPrimaryKeyType(dimension);
        String text = String.valueOf(value).trim();
        try {
            // A numeric value is truncated by longValue (3.9 becomes 3), while text such as "12"
            // is parsed. For Date types, a Date passes through and text is parsed strictly in
            // FAFDateRange.DATE_FORMAT, so an impossible date like a 13th month fails.
            if (Long.class.equals(type)) {
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
            } else if (Date.class.equals(type)) {
                if (value instanceof Date) {
                    return value;
                }
                SimpleDateFormat format = new SimpleDateFormat(FAFDateRange.DATE_FORMAT);
                format.setLenient(false);
                return format.parse(text);
            }
        } catch (NumberFormatException | ParseException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("维度“%1$s”的值“%2$s”无效。", "FAFIndexCalculateHelper_0", "macc-faf-formplugin", new Object[0]),
                    dimension.getString("name"), text));
        }
        // Any other key type keeps the trimmed text.
        return text;
    }

    // 值的显示精度：去掉多余的0，至少保留2位、至多保留6位小数
    private static BigDecimal normalize(BigDecimal value) {
        if (value == null) {
            return null;
        }
        // The scale after stripping zeros is clamped to 2..6. For example, 1.50000 gives scale 1
        // and becomes 1.50, 0.123456789 gives scale 9 and rounds to 0.123457, and 1200 strips to
        // 1.2E+3 with scale -2 and becomes 1200.00.
        int scale = Math.max(MIN_SHOW_SCALE, Math.min(MAX_SHOW_SCALE, value.stripTrailingZeros().scale()));
        return value.setScale(scale, RoundingMode.HALF_UP);
    }

    // 值的多个列表（数组、集合），统一为列表
    private static List<Object> toList(Object values) {
        // Always returns a new mutable list: arrays and collections are copied, null gives an
        // empty list and any other object becomes a one-element list.
        if (values instanceof Object[]) {
            return new ArrayList<>(Arrays.asList((Object[]) values));
        } else if (values instanceof Collection) {
            return new ArrayList<>((Collection<?>) values);
        } else if (values == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Collections.singletonList(values));
    }

    private static List<Object> nonBlank(List<Object> values) {
        // Drops nulls and values whose text is blank, so an unset parameter adds no filter.
        return values.stream().filter(v -> v != null && StringUtils.isNotBlank(v.toString())).collect(Collectors.toList());
    }

    /**
     * 一次计算：计算模型、分组维度，以及同一取数条件的结果在本次计算中复用
     */
    private static final class Calculation {
        private final FAFIndex root;
        private final List<DynamicObject> groupDimensions;
        private final boolean useCache;
        /**
         * Memo of computed results keyed by index id and period list, so CURRENT and the rates
         * reuse the same current value, and a child referenced twice is computed once.
         */
        private final Map<String, Map<List<Object>, BigDecimal>> computed = new HashMap<>();

        private Calculation(FAFIndex root, List<DynamicObject> groupDimensions, boolean useCache) {
            this.root = root;
            this.groupDimensions = groupDimensions == null ? Collections.emptyList() : groupDimensions;
            // The cache stores one value per condition, so it is used only when there are no group
            // dimensions.
            this.useCache = useCache && this.groupDimensions.isEmpty();
        }

        private Map<FAFComparisonEnum, Map<List<Object>, BigDecimal>> run() {
            // The period dimension is checked only when some selected value type needs a
            // comparison; checkPeriodDimension throws if it is missing or has no selected period.
            DynamicObject period = root.needComparison() ? checkPeriodDimension() : null;
            Map<FAFComparisonEnum, Map<List<Object>, BigDecimal>> result = new LinkedHashMap<>();
            for (FAFComparisonEnum comparison : root.getComparisons()) {
                Map<List<Object>, BigDecimal> values;
                switch (comparison) {
                    case PREVIOUS:
                        values = compute(root, comparisonPeriods(period, false));
                        break;
                    case SAME_PERIOD_LAST_YEAR:
                        values = compute(root, comparisonPeriods(period, true));
                        break;
                    case CHAIN_RATE:
                        // Rates compute the current and comparison values through the memo, so
                        // selecting CURRENT as well does not query twice.
                        values = rate(compute(root, null), compute(root, comparisonPeriods(period, false)));
                        break;
                    case YEAR_ON_YEAR_RATE:
                        values = rate(compute(root, null), compute(root, comparisonPeriods(period, true)));
                        break;
                    case CURRENT:
                    default:
                        values = compute(root, null);
                        break;
                }
                result.put(comparison, normalize(values));
            }
            return result;
        }

        private Map<List<Object>, BigDecimal> normalize(Map<List<Object>, BigDecimal> values) {
            if (values == null) {
                return null;
            }
            Map<List<Object>, BigDecimal> result = new LinkedHashMap<>();
            values.forEach((key, value) -> result.put(key, FAFIndexCalculateHelper.normalize(value)));
            return result;
        }

        // 增长率：(本期值 - 对比值) / |对比值|，对比值为空或0时为null
        private Map<List<Object>, BigDecimal> rate(Map<List<Object>, BigDecimal> current, Map<List<Object>, BigDecimal> base) {
            // A missing side, for example no comparison period, makes the whole rate map null.
            if (current == null || base == null) {
                return null;
            }
            Map<List<Object>, BigDecimal> result = new LinkedHashMap<>();
            // Runs over the union of group keys, with a missing group read as 0. For example,
            // current 120 and base 100 give 0.2, and current -20 and base -50 give (-20+50)/50 =
            // 0.6; a zero base gives null.
            for (List<Object> key : keys(Arrays.asList(current, base))) {
                BigDecimal value = current.getOrDefault(key, BigDecimal.ZERO);
                BigDecimal baseValue = base.getOrDefault(key, BigDecimal.ZERO);
                result.put(key, value == null || baseValue == null || baseValue.signum() == 0 ? null
                        : value.subtract(baseValue).divide(baseValue.abs(), RATE_SCALE, RoundingMode.HALF_UP));
            }
            return result;
        }

        private DynamicObject checkPeriodDimension() {
            // Builds the names of the comparison value types for the error messages below.
            String comparisons = root.getComparisons().stream().filter(FAFComparisonEnum::needComparison)
                    .map(FAFComparisonEnum::getDescription).collect(Collectors.joining("、"));
            DynamicObject period = root.getDimensionPeriod();
            if (period == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("指标参与计算的分析模型没有相同的必要维度“期间”，不能计算%s。", "FAFIndexCalculateHelper_1", "macc-faf-formplugin", new Object[0]),
                        comparisons));
            }
            // Parameters are keyed by dimension id; the period dimension needs at least one
            // non-blank selected period.
            if (nonBlank(toList(root.getParams().get(period.getLong("id")))).isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("计算%1$s需要在维度设置中为维度“%2$s”选择期间。", "FAFIndexCalculateHelper_2", "macc-faf-formplugin", new Object[0]),
                        comparisons, period.getString("name")));
            }
            return period;
        }

        /**
         * 所选期间的对比期间：上一期间，或上年同期
         */
        private List<Object> comparisonPeriods(DynamicObject periodDimension, boolean lastYear) {
            // The period master data entity is the dimension source's primary key, and it must
            // have fiscal year and period number fields.
            DynamicObject source = periodDimension.getDynamicObject("dimensionsource");
            String periodEntity = source == null ? null : String.valueOf(source.getPkValue());
            DynamicObjectType periodType = periodEntity == null ? null : EntityMetadataCache.getDataEntityType(periodEntity);
            if (periodType == null || periodType.getProperty(F_PERIODYEAR) == null || periodType.getProperty(F_PERIODNUMBER) == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("期间维度“%s”的基础资料没有会计年度与期间号，不能计算对比值。", "FAFIndexCalculateHelper_3", "macc-faf-formplugin", new Object[0]),
                        periodDimension.getString("name")));
            }
            // Period type and adjustment-period flags are applied only if the entity defines them.
            boolean hasType = periodType.getProperty(F_PERIODTYPE) != null;
            boolean hasAdjust = periodType.getProperty(F_ISADJUSTPERIOD) != null;
            String fields = "id," + F_PERIODYEAR + ',' + F_PERIODNUMBER + (hasType ? ',' + F_PERIODTYPE : "");
            Set<Object> result = new LinkedHashSet<>();
            // Each selected period is looked up; ids that no longer exist are skipped silently.
            for (Object periodId : nonBlank(toList(root.getParams().get(periodDimension.getLong("id"))))) {
                Object id = convertDimensionValue(periodDimension, periodId);
                DynamicObject period = QueryServiceHelper.queryOne(periodEntity, fields, new QFilter("id", "=", id).toArray());
                if (period == null) {
                    continue;
                }
                int year = period.getInt(F_PERIODYEAR);
                int number = period.getInt(F_PERIODNUMBER);
                List<QFilter> filters = new ArrayList<>();
                // A comparison period must share the selected period's type and, when the flag
                // exists, must not be an adjustment period.
                if (hasType) {
                    filters.add(new QFilter(F_PERIODTYPE, "=", period.get(F_PERIODTYPE)));
                }
                if (hasAdjust) {
                    filters.add(new QFilter(F_ISADJUSTPERIOD, "=", Boolean.FALSE));
                }
                // Last year means the same period number one year earlier. Previous means the
                // latest period strictly before the selected one: for period 1 of year Y, that is
                // the highest-numbered period of year Y-1 or earlier.
                if (lastYear) {
                    filters.add(new QFilter(F_PERIODYEAR, "=", year - 1));
                    filters.add(new QFilter(F_PERIODNUMBER, "=", number));
                } else {
                    filters.add(new QFilter(F_PERIODYEAR, "<", year)
                            .or(new QFilter(F_PERIODYEAR, "=", year).and(new QFilter(F_PERIODNUMBER, "<", number))));
                }
                // Only the latest candidate by year and then number is kept, and the LinkedHashSet
                // merges selected periods that share a comparison period.
                QueryServiceHelper.query(periodEntity, fields, filters.toArray(new QFilter[0])).stream()
                        .max(Comparator.comparingInt((DynamicObject p) -> p.getInt(F_PERIODYEAR)).thenComparingInt(p -> p.getInt(F_PERIODNUMBER)))
                        .ifPresent(p -> result.add(p.get("id")));
            }
            // Can be empty when no comparison period exists; compute then returns null.
            return new ArrayList<>(result);
        }

        /**
         * 指标按分组的值；periods 不为null时以其替换期间维度的所选期间，为空列表时（对比期间不存在）结果为null
         */
        private Map<List<Object>, BigDecimal> compute(FAFIndex node, List<Object> periods) {
            // A null periods list means keep the selected periods, while an empty list means no
            // comparison period exists, so the value is null.
            if (periods != null && periods.isEmpty()) {
                return null;
            }
            // The key uses the period list's toString, so the same ids in the same order hit the
            // memo.
            String memoKey = node.getId() + "|" + periods;
            if (computed.containsKey(memoKey)) {
                return computed.get(memoKey);
            }
            Map<List<Object>, BigDecimal> values = node.isComposite() ? computeComposite(node, periods) : computeBase(node, periods);
            // Null results are memoized too, and containsKey above is what tells them apart from
            // an absent entry.
            computed.put(memoKey, values);
            return values;
        }

        private Map<List<Object>, BigDecimal> computeComposite(FAFIndex node, List<Object> periods) {
            Map<String, Map<List<Object>, BigDecimal>> childValues = new HashMap<>();
            // Any child without a value makes the composite value null instead of treating that
            // child as 0.
            for (FAFIndex child : node.getChildren()) {
                Map<List<Object>, BigDecimal> values = compute(child, periods);
                if (values == null) {
                    return null;
                }
                childValues.put(child.getNumber(), values);
            }
            Map<List<Object>, BigDecimal> result = new LinkedHashMap<>();
            // The formula is evaluated once per group key, and a child with no row for that key
            // contributes 0.
            for (List<Object> key : keys(childValues.values())) {
                result.put(key, FAFFormulaCalculationDataHelper.evaluate(node.getFormula(),
                        number -> childValues.get(number).getOrDefault(key, BigDecimal.ZERO)));
            }
            return result;
        }

        // 各分组值的并集；不分组时只有一组
        private Set<List<Object>> keys(Collection<Map<List<Object>, BigDecimal>> values) {
            // Ungrouped calls always yield just NO_GROUP, whatever the maps contain.
            Set<List<Object>> keys = new LinkedHashSet<>();
            if (groupDimensions.isEmpty()) {
                keys.add(NO_GROUP);
                return keys;
            }
            values.forEach(map -> keys.addAll(map.keySet()));
            return keys;
        }

        private Map<List<Object>, BigDecimal> computeBase(FAFIndex node, List<Object> periods) {
            String entity = node.getTableEntity();
            // Fails with the index and model names when the data table entity does not exist.
            if (!MetadataDao.checkNumber(entity)) {
                throw new KDBizException(String.format(ResManager.loadKDString("指标“%1$s”的分析模型“%2$s”的数据表不存在。", "FAFIndexCalculateHelper_4", "macc-faf-formplugin", new Object[0]),
                        node.getName(), node.getAnalysisModel().getString("name")));
            }
            DynamicObjectType tableType = EntityMetadataCache.getDataEntityType(entity);
            List<QFilter> filters = buildFilters(node, tableType, periods);
            // The filters' text, joined by " and ", serves with the index id as the cache key, so
            // identical conditions share a cached value.
            String conditionKey = filters.stream().map(String::valueOf).collect(Collectors.joining(" and "));
            if (useCache) {
                // On a hit, no query runs and a one-entry map is returned.
                BigDecimal cached = FAFCalcCacheServiceHelper.getValue(node.getId(), conditionKey);
                if (cached != null) {
                    Map<List<Object>, BigDecimal> result = new LinkedHashMap<>();
                    result.put(NO_GROUP, cached);
                    return result;
                }
            }
            String measureField = node.getMeasure().getString("number");
            List<String> groupFields = new ArrayList<>(groupDimensions.size());
            for (DynamicObject dimension : groupDimensions) {
                String field = dimension.getString("number");
                // A group dimension missing from this table keeps a null placeholder, so every row
                // gets null at that key position and all rows collapse there.
                groupFields.add(tableType.getProperty(field) == null ? null : field);
            }
            List<String> selectFields = new ArrayList<>();
            selectFields.add(measureField);
            groupFields.stream().filter(Objects::nonNull).forEach(selectFields::add);

            Map<List<Object>, BigDecimal> result = new LinkedHashMap<>();
            // Ungrouped results start at zero, so an empty table yields 0; grouped results with no
            // rows stay empty.
            if (groupDimensions.isEmpty()) {
                result.put(NO_GROUP, BigDecimal.ZERO);
            }
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, entity, String.join(",", selectFields),
                    filters.toArray(new QFilter[0]), null)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    List<Object> key = new ArrayList<>(groupFields.size());
                    for (String field : groupFields) {
                        key.add(field == null ? null : row.get(field));
                    }
                    BigDecimal value = row.getBigDecimal(measureField);
                    // Rows with equal key values are summed, and a null measure counts as 0.
                    result.merge(key, value == null ? BigDecimal.ZERO : value, BigDecimal::add);
                }
            }
            if (useCache) {
                // useCache implies ungrouped, so the NO_GROUP entry is present here.
                FAFCalcCacheServiceHelper.putValue(node.getId(), conditionKey, result.get(NO_GROUP));
            }
            return result;
        }

        /**
         * 基础指标的取数条件
         */
        private List<QFilter> buildFilters(FAFIndex node, DynamicObjectType tableType, List<Object> periods) {
            List<QFilter> filters = new ArrayList<>();
            // Only summary rows are summed when the table has a collect status field.
            if (tableType.getProperty(F_COLLECTSTATUS) != null) {
                filters.add(new QFilter(F_COLLECTSTATUS, "=", COLLECTSTATUS_SUMMARY));
            }
            // Only dimensions of this index's own model are considered, so root parameters for
            // other models' dimensions are ignored here.
            Map<Object, DynamicObject> modelDimensions = new LinkedHashMap<>();
            for (DynamicObject dimension : node.getAllDimensions()) {
                modelDimensions.put(dimension.getPkValue(), dimension);
            }
            // The period dimension is looked up only when periods are replaced; conditions,
            // parameters and matches on it are then skipped so the comparison periods alone apply.
            DynamicObject period = periods == null ? null : root.getDimensionPeriod();
            Object periodId = period == null ? null : period.getPkValue();
            // 指标固定的维度条件
            for (DynamicObject condition : node.getConditions()) {
                DynamicObject dimension = condition.getDynamicObject(FAFIndex.F_E_DIMENSION);
                if (periodId != null && periodId.equals(dimension.getPkValue())) {
                    continue;
                }
                // Stored value ids are comma-separated text; blank pieces are dropped in
                // addCondition.
                addCondition(filters, dimension, condition.getString(FAFIndex.F_E_COMPARETYPE),
                        toList(condition.getString(FAFIndex.F_E_VALUEIDS).split(",")));
            }
            // 维度参数
            for (Map.Entry<Long, Object[]> param : root.getParams().entrySet()) {
                DynamicObject dimension = modelDimensions.get(param.getKey());
                if (dimension == null || periodId != null && periodId.equals(dimension.getPkValue())) {
                    continue;
                }
                // Dimension parameters always filter with "in".
                addCondition(filters, dimension, FAFParamsCompareEnum.COMPARE_IN_0.getCode(), toList(param.getValue()));
            }
            // 日期范围与匹配变量
            for (Map<String, Object> match : root.getMatchs()) {
                // Match entries carry the dimension id, compare type and variable, and are applied
                // only to dimensions of this model.
                Long dimensionId = FAFUtils.toLongPkvalue(match.get(MATCH_DIMENSIONID));
                DynamicObject dimension = modelDimensions.get(dimensionId);
                if (dimension == null || periodId != null && periodId.equals(dimension.getPkValue())) {
                    continue;
                }
                addCondition(filters, dimension, String.valueOf(match.get(MATCH_COMPARETYPE)), toList(match.get(MATCH_VARIABLE)));
            }
            // 对比期间
            if (period != null) {
                // Comparison periods filter the period field with "in".
                filters.add(new QFilter(period.getString("number"), "in", periods));
            }
            return filters;
        }

        private void addCondition(List<QFilter> filters, DynamicObject dimension, String compareType, List<Object> rawValues) {
            // No non-blank values means no filter, so the dimension is unrestricted.
            List<Object> values = nonBlank(rawValues);
            if (values.isEmpty()) {
                return;
            }
            String field = dimension.getString("number");
            if (FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.eq(compareType)) {
                // A date range needs exactly two values, giving a half-open range from the begin
                // date up to the exclusive end date; anything else fails.
                FAFDateRange range = values.size() == 2 ? FAFDateRange.parse(values.get(0), values.get(1)) : null;
                if (range == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("维度“%s”的日期范围无效。", "FAFIndexCalculateHelper_5", "macc-faf-formplugin", new Object[0]),
                            dimension.getString("name")));
                }
                filters.add(new QFilter(field, ">=", range.getBeginDate()));
                filters.add(new QFilter(field, "<", range.getEndDateExclusive()));
            } else if (FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(compareType)) {
                // Only the first value is read as a variable code, and the field must equal its
                // resolved value.
                FAFSystemVariableEnum variable = FAFSystemVariableEnum.getEnum(String.valueOf(values.get(0)));
                if (variable == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("维度“%1$s”的匹配变量“%2$s”无效。", "FAFIndexCalculateHelper_6", "macc-faf-formplugin", new Object[0]),
                            dimension.getString("name"), values.get(0)));
                }
                filters.add(new QFilter(field, "=", resolveVariable(variable)));
            } else {
                // Values are converted to the table's key type, so text ids compare correctly
                // against Long or Date fields.
                List<Object> converted = new ArrayList<>(values.size());
                for (Object value : values) {
                    converted.add(convertDimensionValue(dimension, value));
                }
                filters.add(new QFilter(field, "in", converted));
            }
        }

        private Object resolveVariable(FAFSystemVariableEnum variable) {
            switch (variable) {
                case CURRENT_ORG:
                default:
                    // The current organization is taken from the request context of the running
                    // call.
                    return RequestContext.get().getOrgId();
            }
        }
    }

    /**
     * 分组维度的成员显示名称：基础资料、辅助资料为其名称，枚举为枚举名称，日期为yyyy-MM-dd，其余为值本身
     * @param dimension 维度
     * @param values 维度在数据表中的值
     * @return 值到显示名称的映射
     */
    public static Map<Object, String> loadMemberNames(DynamicObject dimension, Collection<Object> values) {
        // Builds display names for group values. Nulls and duplicates are dropped first, and any
        // value left without a name falls back to its own text.
        Map<Object, String> names = new HashMap<>();
        List<Object> ids = values.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList());
        Class<?> type = FAFIndexBusinessHelper.getDimensionPrimaryKeyType(dimension);
        String dimensionType = dimension.getString("dimensiontype");
        if (FAFDimensionTypeEnum.DENUMS.eq(dimensionType)) {
            // For enum dimensions every enum item is added, not just the requested values.
            FAFDimensionHelper.getValueMapItems(dimension)
                    .forEach(item -> names.put(item.getValue(), String.valueOf(item.getName())));
        } else if (Date.class.equals(type)) {
            SimpleDateFormat format = new SimpleDateFormat(FAFDateRange.DATE_FORMAT);
            ids.forEach(id -> names.put(id, id instanceof Date ? format.format((Date) id) : String.valueOf(id)));
        } else if (!ids.isEmpty() && (FAFDimensionTypeEnum.DATABASE.eqScene(dimensionType)
                || FAFDimensionTypeEnum.ASSISTANTDATA.eq(dimensionType))) {
            String entity = FAFDimensionTypeEnum.ASSISTANTDATA.eq(dimensionType) ? "bos_assistantdata_detail"
                    : String.valueOf(dimension.getDynamicObject("dimensionsource").getPkValue());
            // Entities without a name field show the id instead.
            String nameField = EntityMetadataCache.getDataEntityType(entity).getProperty("name") != null ? "name" : "id";
            DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id," + nameField + " as membername",
                    new QFilter("id", "in", ids).toArray());
            for (DynamicObject row : rows) {
                Object id = row.get("id");
                // Matching is done by text because the returned id and the requested values may
                // differ in type, for example Long against String.
                ids.stream().filter(value -> Objects.equals(String.valueOf(value), String.valueOf(id)))
                        .forEach(value -> names.put(value, row.getString("membername")));
            }
        }
        for (Object id : ids) {
            names.putIfAbsent(id, String.valueOf(id));
        }
        return names;
    }
}
