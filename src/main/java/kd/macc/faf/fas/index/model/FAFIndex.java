/*
 * Holds one financial analysis index as a node of a calculation tree, together with the settings
 * for one calculation. Base nodes carry the analysis model and measure whose data is summed, and
 * composite nodes carry their children in formula order. Dimension queries recurse through the
 * tree: a base node reads its model's dimension_entry rows, and a composite node intersects the
 * results of its children. bind and setMatchs pass the same map and list instances down to every
 * descendant, so the whole tree shares one set of params, comparisons and matchs.
 * setIncludeProcess affects only the node it is called on.
 */
package kd.macc.faf.fas.index.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.bos.dataentity.utils.StringUtils;
import kd.macc.faf.fas.enums.FAFComparisonEnum;
import kd.macc.faf.fas.enums.FAFIndexCategoryEnum;
import kd.macc.faf.util.AnalysisModelUtil;

/**
 * 财务分析指标的计算模型：一个指标及其公式引用的下级指标组成的树，附带本次计算的维度参数与值类型
 * <p>
 * 基础指标取分析模型数据表中度量的汇总值；复合指标按公式对下级指标的值进行运算。
 */
public class FAFIndex {

    /**
     * 指标的维度分录：维度，及基础指标固定的维度条件（比较方式、维度值）
     */
    public static final String ENTRY_DIMENSION = "dimensionentry";
    /**
     * Keys of the dimension entry row fields: the dimension reference, the comparison mode and the
     * text of the selected value ids.
     */
    public static final String F_E_DIMENSION = "dimension";
    public static final String F_E_COMPARETYPE = "comparetype";
    public static final String F_E_VALUEIDS = "valueids";

    // 分析模型维度分录的必要维度（necessity_dim）编码：组织、期间

    private final DynamicObject index;
    /**
     * Read once from the record. Every check below tests only for COMPOSITE, so any other category
     * is handled as a base index.
     */
    private final FAFIndexCategoryEnum category;
    private final DynamicObject analysisModel;
    private final DynamicObject measure;
    private final List<FAFIndex> children;

    /**
     * These defaults apply until bind or setMatchs is called: no dimension limits, no variable
     * matches, the current value only, and no process output.
     */
    private Map<Long, Object[]> params = new LinkedHashMap<>();
    private List<Map<String, Object>> matchs = new ArrayList<>();
    private List<FAFComparisonEnum> comparisons = Collections.singletonList(FAFComparisonEnum.CURRENT);
    private boolean includeProcess;

    /**
     * @param index 指标（pa_fasindex）
     * @param analysisModel 基础指标的分析模型，复合指标为null
     * @param measure 基础指标的度量，复合指标为null
     * @param children 复合指标公式引用的指标，基础指标为空
     */
    public FAFIndex(DynamicObject index, DynamicObject analysisModel, DynamicObject measure, List<FAFIndex> children) {
        this.index = index;
        this.category = FAFIndexCategoryEnum.getEnum(index.getString("category"));
        this.analysisModel = analysisModel;
        this.measure = measure;
        // children is never null, so the loops and streams over it need no null checks; base nodes
        // always have an empty list.
        this.children = children == null ? Collections.emptyList() : children;
    }

    /**
     * 指标ID
     */
    public Long getId() {
        return index.getLong("id");
    }

    /**
     * 指标编码
     */
    public String getNumber() {
        return index.getString("number");
    }

    /**
     * 指标名称
     */
    public String getName() {
        return index.getString("name");
    }

    /**
     * 是否为复合指标
     */
    public boolean isComposite() {
        return category == FAFIndexCategoryEnum.COMPOSITE;
    }

    /**
     * 复合指标的公式
     */
    public String getFormula() {
        return index.getString("indexformula");
    }

    /**
     * 复合指标公式引用的指标，按公式中首次出现的顺序
     */
    public List<FAFIndex> getChildren() {
        return children;
    }

    /**
     * 下级指标：公式直接或间接引用的指标，深度优先、去重，不含本指标
     */
    public List<FAFIndex> getDescendants() {
        // The LinkedHashMap keyed by id keeps the first-seen order and drops repeats; for A = B +
        // C, B = D and C = D, the walk adds B, then D, then C, giving [B, D, C].
        Map<Long, FAFIndex> descendants = new LinkedHashMap<>();
        collectDescendants(this, descendants);
        return new ArrayList<>(descendants.values());
    }

    private static void collectDescendants(FAFIndex node, Map<Long, FAFIndex> descendants) {
        for (FAFIndex child : node.children) {
            // The walk recurses only into a newly added child, so a subtree shared by several
            // parents is visited once.
            if (descendants.putIfAbsent(child.getId(), child) == null) {
                collectDescendants(child, descendants);
            }
        }
    }

    /**
     * 基础指标的分析模型
     */
    public DynamicObject getAnalysisModel() {
        return analysisModel;
    }

    /**
     * 基础指标的度量
     */
    public DynamicObject getMeasure() {
        return measure;
    }

    /**
     * 基础指标取数的模型数据表实体
     */
    public String getTableEntity() {
        // Null for composite nodes; for base nodes the model's table number is mapped to an entity
        // number by AnalysisModelUtil.
        return analysisModel == null ? null : AnalysisModelUtil.buildEntityNumber(analysisModel.getString("tablenumber"));
    }

    /**
     * 基础指标固定的维度条件：维度分录中设了维度值的行
     */
    public List<DynamicObject> getConditions() {
        if (isComposite()) {
            return Collections.emptyList();
        }
        // A row is kept only if it names a dimension and has non-blank valueids; rows that name a
        // dimension without values count toward getDimensions but not here.
        return index.getDynamicObjectCollection(ENTRY_DIMENSION).stream()
                .filter(row -> row.getDynamicObject(F_E_DIMENSION) != null && StringUtils.isNotBlank(row.getString(F_E_VALUEIDS)))
                .collect(Collectors.toList());
    }

    /**
     * 指标可用的全部维度：基础指标为其分析模型的维度，复合指标为各下级指标共同的维度
     */
    public List<DynamicObject> getAllDimensions() {
        // Base nodes return every dimension in the model's dimension_entry, in row order and
        // without removing repeats.
        if (!isComposite()) {
            return analysisModel.getDynamicObjectCollection("dimension_entry").stream()
                    .map(row -> row.getDynamicObject("dimension")).filter(Objects::nonNull).collect(Collectors.toList());
        }
        // A composite node with no children gets an empty list, because intersect returns empty
        // for no lists.
        return intersect(children.stream().map(FAFIndex::getAllDimensions).collect(Collectors.toList()));
    }

    /**
     * 指标的维度：维度分录中的维度；未设置时，基础指标为其分析模型的维度，复合指标为各下级指标共同的维度
     */
    public List<DynamicObject> getDimensions() {
        // Dimensions set on the index's own entry take precedence over the model, with repeats
        // removed by primary key.
        List<DynamicObject> dimensions = index.getDynamicObjectCollection(ENTRY_DIMENSION).stream()
                .map(row -> row.getDynamicObject(F_E_DIMENSION)).filter(Objects::nonNull).collect(Collectors.toList());
        if (!dimensions.isEmpty()) {
            return distinct(dimensions);
        }
        if (!isComposite()) {
            return getAllDimensions();
        }
        // Unlike getAllDimensions, this intersects the children's getDimensions, so a child's own
        // entry narrows the result.
        return intersect(children.stream().map(FAFIndex::getDimensions).collect(Collectors.toList()));
    }

    /**
     * 必要维度“组织”：基础指标为其分析模型的组织维度；复合指标为各下级指标相同的组织维度，不同时为null
     */
    public DynamicObject getDimensionOrg() {
        return getNecessityDimension(DimensionNecessityEnum.ORG.getCode());
    }

    /**
     * 必要维度“期间”：基础指标为其分析模型的期间维度；复合指标为各下级指标相同的期间维度，不同时为null
     */
    public DynamicObject getDimensionPeriod() {
        return getNecessityDimension(DimensionNecessityEnum.PERIOD.getCode());
    }

    /**
     * Dimensions are matched by the necessity_dim code string; for a base node the first matching
     * row that has a dimension wins.
     */
    private DynamicObject getNecessityDimension(String necessity) {
        if (!isComposite()) {
            return analysisModel.getDynamicObjectCollection("dimension_entry").stream()
                    .filter(row -> necessity.equals(row.getString("necessity_dim")))
                    .map(row -> row.getDynamicObject("dimension")).filter(Objects::nonNull).findFirst().orElse(null);
        }
        // Children with org dimensions X, X give X; X, Y give null; any child with none gives
        // null; no children leaves common as null.
        DynamicObject common = null;
        for (FAFIndex child : children) {
            DynamicObject dimension = child.getNecessityDimension(necessity);
            if (dimension == null || common != null && !Objects.equals(common.getPkValue(), dimension.getPkValue())) {
                return null;
            }
            common = dimension;
        }
        return common;
    }

    /**
     * 维度参数：维度ID到所选维度值的映射，值为空数组表示不限
     */
    public Map<Long, Object[]> getParams() {
        return params;
    }

    /**
     * 按变量取值的维度设置：dimensionid（维度ID）、comparetype（比较方式）、variable（日期范围或匹配变量）
     */
    public List<Map<String, Object>> getMatchs() {
        return matchs;
    }

    /**
     * 本次计算的值类型
     */
    public List<FAFComparisonEnum> getComparisons() {
        return comparisons;
    }

    /**
     * 是否需要计算对比值（值类型中有本期值以外的类型），需要时按期间维度取对比期间
     */
    public boolean needComparison() {
        // True as soon as any selected comparison type reports needComparison.
        return comparisons.stream().anyMatch(FAFComparisonEnum::needComparison);
    }

    /**
     * 是否输出计算过程：除本指标外，一并列出公式引用的各指标的值
     */
    public boolean isIncludeProcess() {
        return includeProcess;
    }

    /**
     * 设置本次计算的维度参数与值类型，公式引用的指标一并设置
     * @param params 维度参数，为null时不限维度
     * @param comparisons 值类型，为空时为本期值
     */
    public void bind(Map<Long, Object[]> params, List<FAFComparisonEnum> comparisons) {
        // The caller's map is stored as is and the same instance goes to every child, so all nodes
        // see one shared map.
        this.params = params == null ? new LinkedHashMap<>() : params;
        // Null or empty falls back to an immutable single-element list holding CURRENT.
        this.comparisons = comparisons == null || comparisons.isEmpty()
                ? Collections.singletonList(FAFComparisonEnum.CURRENT) : comparisons;
        for (FAFIndex child : children) {
            child.bind(this.params, this.comparisons);
        }
    }

    /**
     * 设置按变量取值的维度设置，公式引用的指标一并设置
     * @param matchs 维度设置，为null时没有
     */
    public void setMatchs(List<Map<String, Object>> matchs) {
        // As with bind, one list instance is shared by the whole tree; null becomes a new empty
        // list.
        this.matchs = matchs == null ? new ArrayList<>() : matchs;
        for (FAFIndex child : children) {
            child.setMatchs(this.matchs);
        }
    }

    /**
     * 设置是否输出计算过程
     * @param includeProcess 是否输出计算过程
     */
    public void setIncludeProcess(boolean includeProcess) {
        // Not passed to the children, unlike bind and setMatchs.
        this.includeProcess = includeProcess;
    }

    // 各维度列表的交集，按第一个列表的顺序
    private static List<DynamicObject> intersect(List<List<DynamicObject>> lists) {
        // No lists means no common dimensions.
        if (lists.isEmpty()) {
            return new ArrayList<>();
        }
        // The result starts as a copy of the first list with repeats removed, then each later list
        // drops entries whose primary key it lacks; [A, B, C], then [C, A], then [A, D] leaves [A,
        // C] and then [A].
        List<DynamicObject> result = distinct(lists.get(0));
        for (List<DynamicObject> other : lists.subList(1, lists.size())) {
            Set<Object> ids = other.stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
            result.removeIf(dimension -> !ids.contains(dimension.getPkValue()));
        }
        return result;
    }

    /**
     * Keeps the first dimension for each primary key and preserves the input order.
     */
    private static List<DynamicObject> distinct(List<DynamicObject> dimensions) {
        Set<Object> ids = new LinkedHashSet<>();
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject dimension : dimensions) {
            if (ids.add(dimension.getPkValue())) {
                result.add(dimension);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // A base node prints only its number; a composite prints number=formula followed by its
        // children's own strings in brackets, such as C=<formula>[A, B].
        return getNumber() + (isComposite() ? "=" + getFormula() + children : "");
    }
}
