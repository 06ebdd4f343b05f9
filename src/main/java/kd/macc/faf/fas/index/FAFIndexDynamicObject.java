/*
 * Loads a financial analysis index record, checks its configuration and turns it into a tree of
 * FAFIndex nodes that includes every index its formula references, directly or indirectly. create
 * resolves the id and loads the record from cache. The constructor builds an unbound tree once, so
 * a bad configuration or a circular reference fails create itself. calculate builds a fresh tree
 * on every call and binds the dimension params and comparison types to it. build dispatches on the
 * category: buildBase checks the model and measure, and buildComposite checks the formula and
 * recurses through build with one shared path set. Every problem found is raised as a
 * KDBizException naming the index.
 */
package kd.macc.faf.fas.index;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.fas.FAFFormulaCalculationDataHelper;
import kd.macc.faf.fas.enums.FAFComparisonEnum;
import kd.macc.faf.fas.enums.FAFIndexCategoryEnum;
import kd.macc.faf.fas.index.model.FAFIndex;

/**
 * 财务分析指标数据：加载指标并校验其配置，构建计算模型 {@link FAFIndex}
 */
public class FAFIndexDynamicObject {

    /**
     * Full analysis model record that buildBase reloads to check the model's data table and
     * measure entries.
     */
    private static final String ENTITY_ANALYSIS_MODEL = "pa_analysismodel";

    /**
     * The record is kept so that calculate can build a new tree from it each time.
     */
    private final DynamicObject index;
    /**
     * Built eagerly and never bound, so it keeps the default params and the CURRENT comparison.
     */
    private final FAFIndex root;

    private FAFIndexDynamicObject(DynamicObject index) {
        this.index = index;
        this.root = build(index, new LinkedHashSet<>());
    }

    /**
     * 加载指标并校验其配置（含公式引用的指标）
     * @param pkValue 指标ID
     * @return 指标数据
     * @throws KDBizException 指标不存在，或配置不完整、公式有误、循环引用
     */
    public static FAFIndexDynamicObject create(Object pkValue) {
        // toId turns null, zero and unparsable ids into null, so those cases get the same "does
        // not exist" error as a record missing from the cache.
        Long id = toId(pkValue);
        DynamicObject index = id == null ? null : BusinessDataServiceHelper.loadSingleFromCache(id, FAFFormulaCalculationDataHelper.ENTITY_FASINDEX);
        if (index == null) {
            throw new KDBizException(ResManager.loadKDString("指标不存在或已删除。", "FAFIndexDynamicObject_0", "macc-faf-formplugin", new Object[0]));
        }
        return new FAFIndexDynamicObject(index);
    }

    /**
     * 指标的计算模型，不带维度参数
     */
    public FAFIndex getRoot() {
        return root;
    }

    /**
     * 按维度参数与值类型构建本次计算的计算模型
     * @param params 维度ID到所选维度值的映射，值为空数组表示不限
     * @param comparisontype 值类型编码，多个以逗号分隔；为空时为本期值
     * @return 计算模型
     */
    public FAFIndex calculate(Map<Long, Object[]> params, String comparisontype) {
        // A new tree is built instead of reusing root, because bind stores params and comparisons
        // on every node; binding root would change what getRoot returns and what another
        // calculation sees.
        FAFIndex calculation = build(index, new LinkedHashSet<>());
        // An empty list from parseComparisons makes bind fall back to CURRENT only.
        calculation.bind(params, parseComparisons(comparisontype));
        return calculation;
    }

    /**
     * 解析值类型编码
     * @param comparisontype 值类型编码，多个以逗号分隔
     * @return 值类型，忽略无效编码
     */
    public static List<FAFComparisonEnum> parseComparisons(String comparisontype) {
        if (StringUtils.isBlank(comparisontype)) {
            return new ArrayList<>();
        }
        // Codes are trimmed, empty pieces are dropped, codes with no matching enum are dropped and
        // repeats keep their first position; for valid codes A and B and an unknown code X, "A,
        // ,X,B,A" gives [A, B].
        return Arrays.stream(comparisontype.split(",")).map(String::trim).filter(StringUtils::isNotEmpty)
                .map(FAFComparisonEnum::getEnum).filter(Objects::nonNull).distinct().collect(Collectors.toList());
    }

    // 构建指标的计算模型，path 为从根到当前指标的ID，用于发现循环引用
    private static FAFIndex build(DynamicObject index, Set<Object> path) {
        String name = index.getString("name");
        // path holds only the ids on the branch from the root to this node, so a repeat means a
        // cycle: for A referencing B and B referencing A, path is {A, B} when A comes back and add
        // fails.
        if (!path.add(index.getPkValue())) {
            throw new KDBizException(String.format(ResManager.loadKDString("指标“%s”的公式存在循环引用。", "FAFIndexDynamicObject_1", "macc-faf-formplugin", new Object[0]), name));
        }
        // Any category that maps to neither BASE nor COMPOSITE reaches the "no category set"
        // error.
        FAFIndexCategoryEnum category = FAFIndexCategoryEnum.getEnum(index.getString("category"));
        FAFIndex node;
        if (category == FAFIndexCategoryEnum.BASE) {
            node = buildBase(index);
        } else if (category == FAFIndexCategoryEnum.COMPOSITE) {
            node = buildComposite(index, path);
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("指标“%s”未设置指标类别。", "FAFIndexDynamicObject_2", "macc-faf-formplugin", new Object[0]), name));
        }
        // Removing the id after the subtree is done lets the same index appear on separate
        // branches; for A = B + C where both use D, D is built twice and not reported as a cycle.
        path.remove(index.getPkValue());
        return node;
    }

    private static FAFIndex buildBase(DynamicObject index) {
        String name = index.getString("name");
        DynamicObject modelRef = index.getDynamicObject("analysismodel");
        if (modelRef == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("指标“%s”未设置分析模型。", "FAFIndexDynamicObject_3", "macc-faf-formplugin", new Object[0]), name));
        }
        DynamicObject measure = index.getDynamicObject("measure");
        if (measure == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("指标“%s”未设置度量。", "FAFIndexDynamicObject_4", "macc-faf-formplugin", new Object[0]), name));
        }
        // The reference is reloaded as a full pa_analysismodel record, whose tablenumber and
        // measure_entry rows are checked next.
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelRef.getPkValue(), ENTITY_ANALYSIS_MODEL);
        if (model == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("指标“%s”的分析模型不存在。", "FAFIndexDynamicObject_5", "macc-faf-formplugin", new Object[0]), name));
        }
        // A blank table number means the model has no data table to read the measure from, so the
        // index is rejected.
        if (StringUtils.isBlank(model.getString("tablenumber"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("指标“%1$s”的分析模型“%2$s”未创建数据表。", "FAFIndexDynamicObject_6", "macc-faf-formplugin", new Object[0]),
                    name, model.getString("name")));
        }
        // The measure must match one of the model's measure rows by primary key; rows with no
        // measure set are skipped.
        boolean measureInModel = model.getDynamicObjectCollection("measure_entry").stream()
                .map(row -> row.getDynamicObject("measure"))
                .anyMatch(modelMeasure -> modelMeasure != null && Objects.equals(modelMeasure.getPkValue(), measure.getPkValue()));
        if (!measureInModel) {
            throw new KDBizException(String.format(ResManager.loadKDString("指标“%1$s”的度量“%2$s”不在分析模型“%3$s”中。", "FAFIndexDynamicObject_7", "macc-faf-formplugin", new Object[0]),
                    name, measure.getString("name"), model.getString("name")));
        }
        // A base node gets no children; FAFIndex stores an empty list in place of null.
        return new FAFIndex(index, model, measure, null);
    }

    private static FAFIndex buildComposite(DynamicObject index, Set<Object> path) {
        String name = index.getString("name");
        String formula = index.getString("indexformula");
        if (StringUtils.isBlank(formula)) {
            throw new KDBizException(String.format(ResManager.loadKDString("复合指标“%s”未设置公式。", "FAFIndexDynamicObject_8", "macc-faf-formplugin", new Object[0]), name));
        }
        // The syntax error is rethrown with the index name, so a failure deep in a nested formula
        // still shows which index holds it.
        try {
            FAFFormulaCalculationDataHelper.checkSyntax(formula);
        } catch (KDBizException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("指标“%1$s”的公式有误：%2$s", "FAFIndexDynamicObject_9", "macc-faf-formplugin", new Object[0]),
                    name, e.getMessage()));
        }
        List<String> numbers = FAFFormulaCalculationDataHelper.parseIndexNumbers(formula);
        // Referenced numbers are looked up only within this index's system_id.
        Map<String, DynamicObject> indexes = FAFFormulaCalculationDataHelper.loadIndexesByNumber(numbers, index.getLong("system_id"));
        // Children are added in the order of numbers, which FAFIndex documents as the order of
        // first appearance in the formula.
        List<FAFIndex> children = new ArrayList<>(numbers.size());
        for (String number : numbers) {
            DynamicObject child = indexes.get(number);
            if (child == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("指标“%1$s”的公式引用的指标“%2$s”不存在。", "FAFIndexDynamicObject_10", "macc-faf-formplugin", new Object[0]),
                        name, number));
            }
            // The shared path is passed down so the cycle check covers the whole chain of
            // references.
            children.add(build(child, path));
        }
        return new FAFIndex(index, null, null, children);
    }

    /**
     * Returns null when the conversion throws NumberFormatException or yields null or 0.
     */
    private static Long toId(Object pkValue) {
        try {
            Long id = FAFUtils.toLongPkvalue(pkValue);
            return id == null || id == 0L ? null : id;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
