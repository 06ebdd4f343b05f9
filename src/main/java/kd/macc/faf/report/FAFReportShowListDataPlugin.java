/*
 * Computes a report grid from an analysis model's data table. query loads the report definition
 * whose ID arrives in the sort info, expands each column entry into members, and crosses them with
 * every measure to form columns. It then loads one report item per row entry. One query of the
 * model table fetches the needed measures and dimension values under generated aliases; each
 * column filters those rows by its members, and each item's formula is evaluated per column.
 * tableType, the alias map, the selectable set and the item cache are instance state filled during
 * query and read by the helpers. getColumns adds the computed columns only once fields() has
 * filled reportColumns.
 */
package kd.macc.faf.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.fas.FAFFormulaCalculationDataHelper;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.CalculateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 报表查看的取数插件：按报表定义（pa_reportdefinition）的行与列，由分析模型数据表的汇总数据计算报表单元格。
 * <p>
 * 报表定义ID由查询参数的排序信息传入，期间、组织、字段过滤条件取自查询参数的过滤条件。每个行报表项目一行（fseq 从1起）；
 * 每列为各列维度的一个成员与一个度量的组合，字段名为成员的转换编码与度量编码以“!,!”连接（度量顺序为“0”时度量在前）。
 * 基础资料、辅助资料维度按所选成员分列，枚举维度按所选枚举值分列，其他维度按所填的值分列；组织、期间维度未设成员时，
 * 已选的各组织各占一列、所选期间占一列；其余设有成员的列维度只按成员过滤，不分列。
 * 维度类报表项目按公式对其维度成员的度量合计运算，报表项目类按公式对引用的报表项目运算。
 */
public class FAFReportShowListDataPlugin extends AbstractReportListDataPlugin {

    private static final String ENTITY_REPORT = "pa_reportdefinition";
    private static final String ENTITY_MODEL = "pa_analysismodel";
    private static final String ENTITY_ITEM = "pa_reportitem";
    private static final String SEPARATOR = "!,!";
    private static final String F_SEQ = "fseq";
    private static final String F_ITEM = "report_item";
    private static final String F_COLLECTSTATUS = "collectstatus";
    /**
     * Added as a filter value when the table has a collectstatus field, so only summary rows are
     * read.
     */
    private static final int COLLECTSTATUS_SUMMARY = 1;
    private static final String COMPTYPE_ITEM = "1";
    private static final String MEASURE_FIRST = "0";
    private static final String ALIAS_PREFIX = "fafdim";
    /**
     * Matches integer or decimal literals such as 12 or 3.5; in item-type formulas these stay
     * constants unless they name a report item.
     */
    private static final String NUMBER_PATTERN = "\\d+(\\.\\d+)?";

    /**
     * Rebuilt by fields() during query and appended by getColumns.
     */
    private final List<AbstractReportColumn> reportColumns = new ArrayList<>();
    // 选择表达式 -> 别名；模型数据表中有其字段的才查询
    private final Map<String, String> aliases = new LinkedHashMap<>();
    /**
     * Aliases whose dimension field exists in the table; only these are selected and read, and
     * valueOf returns null for the rest.
     */
    private final Set<String> selectable = new HashSet<>();
    /**
     * Keyed by group ID, "|" and item number; a miss is cached as null, so an absent item is
     * loaded only once per plugin instance.
     */
    private final Map<String, DynamicObject> itemCache = new HashMap<>();
    /**
     * Set at the start of query; alias, queryData, valueOf and sum check properties against it.
     */
    private DynamicObjectType tableType;

    /**
     * 查询报表数据：每个行报表项目一行，字段为 fseq、report_item 及各单元格列
     * @param queryParam 查询参数，排序信息为报表定义ID
     * @param selectedObj 未使用
     * @return 报表数据
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        // The sort info must hold a numeric ID, otherwise Long.valueOf throws
        // NumberFormatException.
        DynamicObject report = BusinessDataServiceHelper.loadSingle(Long.valueOf(queryParam.getSortInfo()), ENTITY_REPORT);
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(report.getLong("analysis_model_id"), ENTITY_MODEL);
        String entity = AnalysisModelUtil.buildEntityNumber(model.getString("tablenumber"));
        tableType = EntityMetadataCache.getDataEntityType(entity);
        // Maps dimension ID to its necessity code; columnMembers uses it to recognise org and
        // period dimensions.
        Map<Long, String> necessities = new HashMap<>(8);
        for (DynamicObject row : model.getDynamicObjectCollection("dimension_entry")) {
            necessities.put(row.getLong("dimension_id"), row.getString("necessity_dim"));
        }
        // 列：列维度成员 × 度量
        List<List<Member>> dimMembers = new ArrayList<>();
        for (DynamicObject row : report.getDynamicObjectCollection("columnentry")) {
            dimMembers.add(columnMembers(row, necessities.get(row.getLong("dimension_id")), queryParam.getFilter()));
        }
        DynamicObjectCollection measureEntry = report.getDynamicObjectCollection("measureentry");
        // The measure-first order is read from the first measure row only.
        boolean measureFirst = !measureEntry.isEmpty() && MEASURE_FIRST.equals(measureEntry.get(0).getString("showorder"));
        List<Column> columns = new ArrayList<>();
        Set<String> measures = new LinkedHashSet<>();
        for (DynamicObject row : measureEntry) {
            DynamicObject measure = row.getDynamicObject("measure");
            if (measure != null) {
                measures.add(measure.getString("number"));
                // Columns are grouped by measure, then by member combination in column-entry
                // order. For example, 2 members × 3 members × 2 measures gives 12 columns.
                combine(columns, dimMembers, new ArrayList<>(), measure, measureFirst);
            }
        }
        // 行：报表项目
        List<DynamicObject> items = new ArrayList<>();
        for (DynamicObject row : report.getDynamicObjectCollection("rowentry")) {
            DynamicObject item = BusinessDataServiceHelper.loadSingle(row.getLong("reportitem_id"), ENTITY_ITEM);
            // Called before queryData so each row item's dimension field is registered and
            // selected in the single query.
            rowAlias(item);
            items.add(item);
        }
        List<DynamicObject> data = queryData(entity, measures, queryParam.getFilter().getQFilters());
        // Each column's row subset is computed once here and reused for every report item.
        List<List<DynamicObject>> columnData = columns.stream().map(c -> c.rows(data)).collect(Collectors.toList());
        List<Object[]> rows = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            Object[] values = new Object[columns.size() + 2];
            values[0] = i + 1;
            values[1] = item.getString("name");
            // An item with a blank formula leaves its cells null rather than 0.
            for (int c = 0; c < columns.size() && StringUtils.isNotBlank(item.getString("formulacom_tag")); c++) {
                // A fresh visiting set per cell keeps cycle detection local to one evaluation.
                values[c + 2] = itemValue(item, columnData.get(c), columns.get(c).measure, new HashSet<>());
            }
            rows.add(values);
        }
        // fields() also rebuilds reportColumns, which getColumns later returns.
        return Algo.create(getClass().getName()).createDataSet(rows.iterator(), new RowMeta(fields(columns)));
    }

    /**
     * 报表列：序号、报表项目及查询得出的各单元格列（数值）
     * @param columns 设计的列
     * @return 设计的列加上查询得出的列
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        columns.addAll(reportColumns);
        return columns;
    }

    // 列维度的成员；不分列时为一个不占位（编码为null）的成员
    private List<Member> columnMembers(DynamicObject row, String necessity, FilterInfo filter) {
        DynamicObject dimension = row.getDynamicObject("dimension");
        DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
        String name = row.getString("membername");
        String nameEncode = row.getString("membernameencode");
        String number = row.getString("membernumber");
        String id = row.getString("memberid");
        boolean org = DimensionNecessityEnum.ORG.getCode().equals(necessity);
        boolean period = DimensionNecessityEnum.PERIOD.getCode().equals(necessity);
        List<Member> members = new ArrayList<>();
        // Members split into separate columns in three cases: a base data or assistant data
        // dimension that is neither org nor period; an OTHER dimension with typed names but no ID
        // or number; or an enum dimension with both names and numbers.
        if (!org && !period && (type == DimensionTypeEnum.DATABASE || type == DimensionTypeEnum.ASSISTANTDATA)
                || type == DimensionTypeEnum.OTHER && StringUtils.isNotEmpty(name) && StringUtils.isEmpty(id) && StringUtils.isEmpty(number)
                || type == DimensionTypeEnum.DENUMS && StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(number)) {
            String[] captions = StringUtils.split(name, ',');
            // Tokens come from the numbers, except for OTHER, which uses the stored encoded names
            // or encodes the captions.
            String[] tokens = type != DimensionTypeEnum.OTHER ? StringUtils.split(number, ',')
                    : StringUtils.isEmpty(nameEncode) ? encode(captions) : StringUtils.split(nameEncode, ',');
            String alias = alias(dimension, type);
            for (int i = 0; i < tokens.length; i++) {
                String value = CalculateUtils.restoreFormulaItem(tokens[i], false);
                // When there are fewer captions than tokens, the restored token serves as the
                // caption; each member filters rows to that single value.
                members.add(new Member(tokens[i], i < captions.length ? captions[i] : value, alias, Collections.singleton(value)));
            }
        } else if ((org || period) && StringUtils.isEmpty(name) && StringUtils.isEmpty(id) && StringUtils.isEmpty(number)) {
            FilterItemInfo item = filter.getFilterItem(org ? "org" : "period");
            Object value = item == null ? null : item.getValue();
            if (org && value instanceof Collection) {
                for (Object selected : (Collection<?>) value) {
                    DynamicObject orgObj = (DynamicObject) selected;
                    // A multi-select filter value may be a wrapper row whose fbasedataid holds the
                    // org itself, so it is unwrapped first.
                    orgObj = orgObj.containsProperty("fbasedataid") ? orgObj.getDynamicObject("fbasedataid") : orgObj;
                    // A null type makes alias select the raw field, so rows match on the org's
                    // primary key as a string.
                    members.add(new Member(FAFMemberCodeUtils.encode(orgObj.getString("number")), orgObj.getString("name"),
                            alias(dimension, null), Collections.singleton(String.valueOf(orgObj.getPkValue()))));
                }
            } else if (period && type == DimensionTypeEnum.DATE) {
                // A date-type period gives one column with no alias, so rows are not filtered by
                // it here.
                members.add(new Member(FAFMemberCodeUtils.encode(dimension.getString("number")), dimension.getString("name"), null, null));
            } else if (period && value instanceof DynamicObject && type != DimensionTypeEnum.DENUMS && type != DimensionTypeEnum.OTHER) {
                DynamicObject periodObj = (DynamicObject) value;
                // The selected period gives one column with no alias, so this member adds no row
                // filter of its own.
                members.add(new Member(FAFMemberCodeUtils.encode(periodObj.getString("number")), periodObj.getString("name"), null, null));
            }
        } else if (StringUtils.isNotEmpty(number) || StringUtils.isNotEmpty(name)) {
            String[] tokens = StringUtils.isNotEmpty(number) ? StringUtils.split(number, ',') : encode(StringUtils.split(name, ','));
            Set<String> values = new HashSet<>(tokens.length);
            for (String token : tokens) {
                values.add(CalculateUtils.restoreFormulaItem(token, false));
            }
            members.add(new Member(null, null, alias(dimension, type), values));
        }
        if (members.isEmpty()) {
            // A dimension yielding nothing still gets one member, so combine produces columns; its
            // null alias filters nothing.
            members.add(new Member(null, null, null, null));
        }
        return members;
    }

    private static String[] encode(String[] values) {
        String[] tokens = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            tokens[i] = FAFMemberCodeUtils.encode(values[i]);
        }
        return tokens;
    }

    // 成员组合 × 度量的各列
    private void combine(List<Column> columns, List<List<Member>> dimMembers, List<Member> chosen, DynamicObject measure, boolean measureFirst) {
        // At full depth the column is emitted. Members P1 and O2 with measure amt give key
        // P1!,!O2!,!amt, or amt!,!P1!,!O2 when the measure comes first.
        if (chosen.size() == dimMembers.size()) {
            List<String> keys = chosen.stream().filter(m -> m.token != null).map(m -> m.token).collect(Collectors.toList());
            List<String> captions = chosen.stream().filter(m -> m.token != null).map(m -> m.caption).collect(Collectors.toList());
            keys.add(measureFirst ? 0 : keys.size(), measure.getString("number"));
            captions.add(measureFirst ? 0 : captions.size(), measure.getString("name"));
            // chosen is copied because the recursion keeps mutating it; with no column dimensions
            // each measure gives one column keyed by its number alone.
            columns.add(new Column(String.join(SEPARATOR, keys), String.join("-", captions), measure.getString("number"), new ArrayList<>(chosen)));
            return;
        }
        // Each depth picks one member of the next dimension, then backtracks.
        for (Member member : dimMembers.get(chosen.size())) {
            chosen.add(member);
            combine(columns, dimMembers, chosen, measure, measureFirst);
            chosen.remove(chosen.size() - 1);
        }
    }

    // 维度在模型数据表中取值的别名：基础资料类维度取成员编码，type为null时取成员ID，其他取值本身
    private String alias(DynamicObject dimension, DimensionTypeEnum type) {
        String field = dimension.getString("number");
        boolean byNumber = type == DimensionTypeEnum.DATABASE || type == DimensionTypeEnum.ASSISTANTDATA || type == DimensionTypeEnum.PERIOD;
        String select = byNumber ? field + ".number" : field;
        // The same select expression reuses its alias; a new one is numbered by the current map
        // size, giving fafdim0, fafdim1 and so on.
        String alias = aliases.computeIfAbsent(select, s -> ALIAS_PREFIX + aliases.size());
        // Only the dimension field itself is checked against the table, even when the select reads
        // its .number.
        if (tableType.getProperty(field) != null) {
            selectable.add(alias);
        }
        return alias;
    }

    // 维度类报表项目的维度成员取值别名
    private String rowAlias(DynamicObject item) {
        DynamicObject group = item.getDynamicObject("group");
        DynamicObject dimension = group == null ? null : group.getDynamicObject("dimension");
        // With no group or dimension the alias is null, so sum matches nothing and the item's
        // dimension terms evaluate to 0.
        return dimension == null ? null : alias(dimension, DimensionTypeEnum.getEnum(dimension.getString("dimensiontype")));
    }

    private List<DynamicObject> queryData(String entity, Set<String> measures, List<QFilter> paramFilters) {
        // Measures missing from the table are left out of the select.
        List<String> selects = measures.stream().filter(m -> tableType.getProperty(m) != null).collect(Collectors.toList());
        aliases.forEach((select, alias) -> {
            if (selectable.contains(alias)) {
                selects.add(select + " as " + alias);
            }
        });
        // With nothing to select no query runs, so every cell with a formula evaluates over an
        // empty row list.
        if (selects.isEmpty()) {
            return Collections.emptyList();
        }
        List<QFilter> filters = new ArrayList<>(paramFilters);
        // The summary filter is added only when the table has the status field.
        if (tableType.getProperty(F_COLLECTSTATUS) != null) {
            filters.add(new QFilter(F_COLLECTSTATUS, "=", COLLECTSTATUS_SUMMARY));
        }
        return QueryServiceHelper.query(entity, String.join(",", selects), filters.toArray(new QFilter[0]));
    }

    private String valueOf(DynamicObject row, String alias) {
        // Returns null for a null or unselected alias, so member filters and sums on such a
        // dimension never match a stored value.
        Object value = alias != null && selectable.contains(alias) ? row.get(alias) : null;
        return value == null ? null : String.valueOf(value);
    }

    // 报表项目按公式的值：公式项为维度成员（取度量合计）或报表项目编码
    private BigDecimal itemValue(DynamicObject item, List<DynamicObject> rows, String measure, Set<String> visiting) {
        String number = item.getString("number");
        // visiting holds the current reference chain. If A references B and B references A, the
        // second visit of A throws.
        if (!visiting.add(number)) {
            throw new KDBizException(String.format(ResManager.loadKDString("报表项目%s的公式存在循环依赖。",
                    "FAFReportShowListDataPlugin_0", "macc-faf-formplugin", new Object[0]), number));
        }
        boolean byItem = COMPTYPE_ITEM.equals(item.getString("comptype"));
        String alias = byItem ? null : rowAlias(item);
        // 报表项目类公式中不是报表项目编码的数字为常数
        String formula = CalculateUtils.format(item.getString("formulacom_tag"), token -> byItem && token.matches(NUMBER_PATTERN)
                && referencedItem(item, token) == null ? token : "[" + token + "]");
        // Each bracketed token is resolved by the callback: a referenced item's value for
        // item-type formulas, otherwise the measure total of that member.
        BigDecimal value = FAFFormulaCalculationDataHelper.evaluate(formula, token -> {
            String code = CalculateUtils.restoreFormulaItem(token, false);
            return byItem ? referencedValue(item, code, rows, measure, visiting) : sum(rows, alias, code, measure);
        });
        // The number is removed after evaluation, so the same item can be reached through two
        // branches without a false cycle error.
        visiting.remove(number);
        return value;
    }

    // 同一类型下的报表项目，不存在时为null
    private DynamicObject referencedItem(DynamicObject item, String number) {
        // With no group the key reads "null|number" and the query filters on group = null.
        Object groupId = item.getDynamicObject("group") == null ? null : item.getDynamicObject("group").getPkValue();
        String key = groupId + "|" + number;
        if (!itemCache.containsKey(key)) {
            // The lookup result, including null, is cached before returning.
            itemCache.put(key, BusinessDataServiceHelper.loadSingle(ENTITY_ITEM, "id,number,name,comptype,formulacom_tag,group",
                    new QFilter[]{new QFilter("number", "=", number), new QFilter("group", "=", groupId)}));
        }
        return itemCache.get(key);
    }

    // 引用的报表项目的值，不存在或无公式时为0
    private BigDecimal referencedValue(DynamicObject item, String number, List<DynamicObject> rows, String measure, Set<String> visiting) {
        DynamicObject referenced = referencedItem(item, number);
        // A missing item or an item with a blank formula contributes 0 instead of failing the
        // whole formula.
        if (referenced == null || StringUtils.isBlank(referenced.getString("formulacom_tag"))) {
            return BigDecimal.ZERO;
        }
        return itemValue(referenced, rows, measure, visiting);
    }

    private BigDecimal sum(List<DynamicObject> rows, String alias, String member, String measure) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            // A row counts only when its dimension value equals the member, and only if the
            // measure exists in the table.
            if (member.equals(valueOf(row, alias)) && tableType.getProperty(measure) != null) {
                total = total.add(row.getBigDecimal(measure));
            }
        }
        return total;
    }

    // 数据集字段与报表列
    private Field[] fields(List<Column> columns) {
        Field[] fields = new Field[columns.size() + 2];
        fields[0] = new Field(F_SEQ, DataType.IntegerType);
        fields[1] = new Field(F_ITEM, DataType.StringType);
        // Cleared first so repeated queries do not accumulate columns.
        reportColumns.clear();
        reportColumns.add(reportColumn(F_SEQ, ResManager.loadKDString("序号", "FAFReportShowListDataPlugin_1", "macc-faf-formplugin", new Object[0]), "integer"));
        reportColumns.add(reportColumn(F_ITEM, ResManager.loadKDString("报表项目", "FAFReportShowListDataPlugin_2", "macc-faf-formplugin", new Object[0]), "text"));
        for (int i = 0; i < columns.size(); i++) {
            fields[i + 2] = new Field(columns.get(i).key, DataType.BigDecimalType);
            reportColumns.add(reportColumn(columns.get(i).key, columns.get(i).caption, "decimal"));
        }
        return fields;
    }

    private static ReportColumn reportColumn(String key, String caption, String type) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(key);
        column.setCaption(new LocaleString(caption));
        column.setFieldType(type);
        return column;
    }

    // 列维度的一个成员：字段名中的编码（null时不占位）、标题、数据行需满足的取值（别名为null时不限）
    private static final class Member {
        private final String token;
        private final String caption;
        private final String alias;
        /**
         * null only together with a null alias, which Column.rows treats as no restriction.
         */
        private final Set<String> values;

        private Member(String token, String caption, String alias, Set<String> values) {
            this.token = token;
            this.caption = caption;
            this.alias = alias;
            this.values = values;
        }
    }

    // 报表的一列：字段名、标题、度量、各列维度的成员
    private final class Column {
        private final String key;
        private final String caption;
        private final String measure;
        private final List<Member> members;

        private Column(String key, String caption, String measure, List<Member> members) {
            this.key = key;
            this.caption = caption;
            this.measure = measure;
            this.members = members;
        }

        // 满足各成员取值的数据行
        private List<DynamicObject> rows(List<DynamicObject> data) {
            // A row must satisfy every member; members with a null alias accept every row.
            return data.stream().filter(row -> members.stream()
                    .allMatch(m -> m.alias == null || m.values.contains(valueOf(row, m.alias)))).collect(Collectors.toList());
        }
    }
}
