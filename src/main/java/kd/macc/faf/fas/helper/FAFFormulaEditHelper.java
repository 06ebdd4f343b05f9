/*
 * Backs the formula editing form. initFormulaPanel loads the formula and description from the show
 * parameters and caches them. The click and backspace methods edit the formula text, and
 * translateCurrentFormulaExpression revalidates it into the translation and validity fields.
 * initIndexEntry and initDimensionEntry refill the two entry grids: the first with indexes that
 * may be referenced, the second with the dimensions shared by every referenced index.
 * formulaIsChanged compares against the cached originals, so initFormulaPanel must run first, and
 * buildFormulaResultDTO packs the final field values for the caller.
 */
package kd.macc.faf.fas.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.fas.FAFFormulaCalculationDataHelper;
import kd.macc.faf.fas.dto.FAFFormulaResultDTO;
import kd.macc.faf.fas.index.FAFIndexDynamicObject;

/**
 * 公式计算编辑（pa_fasfomulacalculation）帮助类：公式面板、可引用的指标、公式的共同维度、公式的编辑与翻译
 * <p>
 * 公式以“[指标编码]”引用同一分析体系下的指标。
 */
public class FAFFormulaEditHelper {

    private static final Log logger = LogFactory.getLog(FAFFormulaEditHelper.class);

    /**
     * 运算符按钮到插入公式的运算符
     */
    public static final Map<String, String> OPERATION_NUMBER_NAME;

    static {
        // A LinkedHashMap keeps the buttons in insertion order, and the unmodifiable wrapper lets
        // callers read the public map but not change it.
        Map<String, String> operations = new LinkedHashMap<>(6);
        operations.put("button_leftbracket", "(");
        operations.put("button_rightbracket", ")");
        operations.put("button_add", "+");
        operations.put("button_minus", "-");
        operations.put("button_multiply", "*");
        operations.put("button_division", "/");
        OPERATION_NUMBER_NAME = Collections.unmodifiableMap(operations);
    }

    private static final String F_FORMULA = "text_formula";
    private static final String F_DESCRIPTION = "text_description";
    private static final String F_TRANSLATION = "text_formulatranslation";
    private static final String F_IS_VALID = "is_valid";

    private static final String ENTRY_INDEX = "indexentry";
    private static final String F_E_INDEXNUMBER = "indexnumber";
    private static final String F_E_INDEXNAME = "indexname";

    private static final String ENTRY_DIMENSION = "dimensionentry";
    private static final String F_E_DIMENSION = "dimension";

    private static final String PARAM_FORMULA = "text_formula";
    private static final String PARAM_DESCRIPTION = "text_description";
    private static final String PARAM_CURRENT_INDEX = "currentIndexId";
    private static final String PARAM_REFERENCED = "isRefrenced";
    private static final String PARAM_SYSTEM = "systemId";
    private static final String PARAM_CREATE_ORG = "createOrgId";

    /**
     * Page-cache keys for the values shown when the form opened; formulaIsChanged compares against
     * them.
     */
    private static final String CACHE_ORIGINAL_FORMULA = "originalformula";
    private static final String CACHE_ORIGINAL_DESCRIPTION = "originaldescription";

    private static final String BTN_OK = "btnok";
    /**
     * Controls disabled by setVisibleAndEnableByStatus when the formula must stay read-only; the
     * confirm button is hidden separately.
     */
    private static final String[] EDIT_CONTROLS = {F_FORMULA, F_DESCRIPTION, "button_leftbracket", "button_rightbracket",
            "button_add", "button_minus", "button_multiply", "button_division", "button_clear", "button_cancel"};

    /**
     * 初始化公式面板：按打开参数填入公式与公式说明，记下原值（用于判断是否修改），并翻译公式
     * @param view 公式计算编辑界面
     */
    public static void initFormulaPanel(IFormView view) {
        IDataModel model = view.getModel();
        FormShowParameter parameter = view.getFormShowParameter();
        // textOf turns a missing parameter into "", so the model and the cache never hold null.
        String formula = textOf(parameter.getCustomParam(PARAM_FORMULA));
        String description = textOf(parameter.getCustomParam(PARAM_DESCRIPTION));
        // Values are set between beginInit and endInit so that loading them counts as
        // initialization rather than a user edit.
        model.beginInit();
        model.setValue(F_FORMULA, formula);
        model.setValue(F_DESCRIPTION, description);
        model.endInit();
        view.updateView(F_FORMULA);
        view.updateView(F_DESCRIPTION);
        // The originals are cached after the null-to-empty conversion, which lets formulaIsChanged
        // compare plain strings.
        view.getPageCache().put(CACHE_ORIGINAL_FORMULA, formula);
        view.getPageCache().put(CACHE_ORIGINAL_DESCRIPTION, description);
        translateCurrentFormulaExpression(view);
    }

    /**
     * 列出公式可引用的指标：同一分析体系、同一创建组织下除当前指标外的指标，按编码排序
     * @param view 公式计算编辑界面
     * @param searchText 搜索文本，按编码或名称包含匹配；为空时不过滤
     */
    public static void initIndexEntry(IFormView view, String searchText) {
        IDataModel model = view.getModel();
        FormShowParameter parameter = view.getFormShowParameter();
        // systemIdOf falls back to 0 when no system id is passed, so the query then matches only
        // indexes whose system is 0.
        QFilter filter = new QFilter("system", "=", systemIdOf(view));
        Long currentIndexId = toId(parameter.getCustomParam(PARAM_CURRENT_INDEX));
        // Excluding the index being edited keeps it out of its own list of referenceable indexes;
        // a missing or zero id adds no exclusion.
        if (currentIndexId != null) {
            filter.and(new QFilter("id", "!=", currentIndexId));
        }
        Long createOrgId = toId(parameter.getCustomParam(PARAM_CREATE_ORG));
        if (createOrgId != null) {
            filter.and(new QFilter("createorg", "=", createOrgId));
        }
        // A search for " rev " becomes the pattern "%rev%" and matches either the number or the
        // name.
        if (StringUtils.isNotBlank(searchText)) {
            String like = "%" + searchText.trim() + "%";
            filter.and(new QFilter("number", "like", like).or(new QFilter("name", "like", like)));
        }
        List<DynamicObject> indexes = new ArrayList<>(QueryServiceHelper.query(FAFFormulaCalculationDataHelper.ENTITY_FASINDEX,
                "id,number,name", filter.toArray()));
        // Sorted in memory by number, so the grid order does not depend on the query's return
        // order.
        indexes.sort(Comparator.comparing(index -> index.getString("number")));

        // The old rows are deleted first, so repeated searches replace the list instead of
        // appending to it.
        model.deleteEntryData(ENTRY_INDEX);
        for (DynamicObject index : indexes) {
            int row = model.createNewEntryRow(ENTRY_INDEX);
            model.setValue(F_E_INDEXNUMBER, index.getString("number"), row);
            model.setValue(F_E_INDEXNAME, index.getString("name"), row);
        }
        view.updateView(ENTRY_INDEX);
    }

    /**
     * 按当前公式列出复合指标的维度：公式中各指标共同的维度
     * @param view 公式计算编辑界面
     * @throws KDBizException 公式引用的指标不存在或其配置有误
     */
    public static void initDimensionEntry(IFormView view) {
        IDataModel model = view.getModel();
        // Clearing first means a blank formula, or one without index references, leaves the
        // dimension grid empty.
        model.deleteEntryData(ENTRY_DIMENSION);
        List<String> numbers = FAFFormulaCalculationDataHelper.parseIndexNumbers((String) model.getValue(F_FORMULA));
        if (!numbers.isEmpty()) {
            Map<String, DynamicObject> indexes = FAFFormulaCalculationDataHelper.loadIndexesByNumber(numbers, systemIdOf(view));
            // Intersection of dimensions: the first index seeds the list, and each later index
            // removes entries whose primary key it lacks. For example, A with {org, period,
            // product} and B with {org, period} give {org, period}, in A's order.
            List<DynamicObject> common = null;
            for (String number : numbers) {
                DynamicObject index = indexes.get(number);
                // One unknown number aborts the whole listing with an error naming that number.
                if (index == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("指标“%s”不存在。", "FAFFormulaEditHelper_0", "macc-faf-formplugin", new Object[0]), number));
                }
                List<DynamicObject> dimensions = FAFIndexDynamicObject.create(index.getPkValue()).getRoot().getDimensions();
                if (common == null) {
                    common = new ArrayList<>(dimensions);
                } else {
                    Set<Object> ids = dimensions.stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
                    common.removeIf(dimension -> !ids.contains(dimension.getPkValue()));
                }
            }
            for (DynamicObject dimension : common) {
                int row = model.createNewEntryRow(ENTRY_DIMENSION);
                model.setValue(F_E_DIMENSION, dimension.getPkValue(), row);
            }
        }
        view.updateView(ENTRY_DIMENSION);
    }

    /**
     * 按界面状态设置控件：指标已被引用或上级界面为查看状态时，公式只读，隐藏确定按钮
     * @param view 公式计算编辑界面
     */
    public static void setVisibleAndEnableByStatus(IFormView view) {
        Object referencedParam = view.getFormShowParameter().getCustomParam(PARAM_REFERENCED);
        // Compared as text, so both Boolean.TRUE and "true" count as referenced; any other value,
        // including null, does not.
        boolean referenced = "true".equals(textOf(referencedParam));
        IFormView parentView = view.getParentView();
        boolean viewStatus = parentView != null && parentView.getFormShowParameter().getStatus() == OperationStatus.VIEW;
        // Controls are only ever disabled here, never re-enabled, so this suits a one-time call
        // when the form opens.
        if (referenced || viewStatus) {
            view.setEnable(Boolean.FALSE, EDIT_CONTROLS);
            view.setVisible(Boolean.FALSE, BTN_OK);
        }
    }

    /**
     * 向公式末尾插入一项：指标（以“[指标编码]”插入）或运算符
     * @param view 公式计算编辑界面
     * @param key 触发的控件：指标分录 indexentry 或运算符按钮
     * @param value 指标编码或运算符
     */
    public static void buildFormulaExpressionByClick(IFormView view, String key, String value) {
        if (StringUtils.isBlank(value)) {
            return;
        }
        // An index pick from the entry grid is wrapped in brackets (value " A01 " becomes
        // "[A01]"); operator values are appended unchanged.
        String item = ENTRY_INDEX.equals(key) ? "[" + value.trim() + "]" : value;
        IDataModel model = view.getModel();
        // Always appends at the end of the formula; there is no cursor position.
        model.setValue(F_FORMULA, textOf(model.getValue(F_FORMULA)) + item);
    }

    /**
     * 退格：删除公式末尾的一项（一个指标引用、一个数值或一个运算符）
     * @param view 公式计算编辑界面
     * @param key 触发的按钮
     */
    public static void backSpace(IFormView view, String key) {
        IDataModel model = view.getModel();
        // Trailing whitespace is dropped before the last token is found, and it is not restored
        // when the shortened formula is saved.
        String formula = textOf(model.getValue(F_FORMULA)).replaceAll("\\s+$", "");
        if (formula.isEmpty()) {
            return;
        }
        int end = formula.length();
        int cut = end - 1;
        char last = formula.charAt(cut);
        // For a closing bracket, the cut goes back to the last '['. For example, "[A]+[B]" becomes
        // "[A]+". Without any '[', only the ']' is removed.
        if (last == ']') {
            int start = formula.lastIndexOf('[');
            cut = start < 0 ? cut : start;
        } else if (Character.isDigit(last) || last == '.') {
            while (cut > 0 && (Character.isDigit(formula.charAt(cut - 1)) || formula.charAt(cut - 1) == '.')) {
                cut--;
            }
        }
        logger.info("[faf] formula backspace by " + key + ": remove \"" + formula.substring(cut) + "\"");
        model.setValue(F_FORMULA, formula.substring(0, cut));
    }

    /**
     * 翻译当前公式：公式正确时 text_formulatranslation 为指标名称替换后的公式、is_valid 为是；
     * 公式有误时 text_formulatranslation 为错误信息、is_valid 为否；公式为空时翻译为空、is_valid 为是
     * @param view 公式计算编辑界面
     */
    public static void translateCurrentFormulaExpression(IFormView view) {
        IDataModel model = view.getModel();
        String formula = textOf(model.getValue(F_FORMULA));
        // A blank formula counts as valid with an empty translation, and no lookup is made.
        if (StringUtils.isBlank(formula)) {
            model.setValue(F_TRANSLATION, "");
            model.setValue(F_IS_VALID, Boolean.TRUE);
            return;
        }
        Long systemId = systemIdOf(view);
        // The current index id is passed along with the formula and system so that validation can
        // check the formula against the index being edited.
        String error = FAFFormulaCalculationDataHelper.validateFormulaExpression(formula, systemId,
                view.getFormShowParameter().getCustomParam(PARAM_CURRENT_INDEX));
        // On error, the message itself is shown in the translation field and the formula is
        // flagged invalid.
        if (error != null) {
            model.setValue(F_TRANSLATION, error);
            model.setValue(F_IS_VALID, Boolean.FALSE);
        } else {
            model.setValue(F_TRANSLATION, FAFFormulaCalculationDataHelper.translateFormulaExpression(formula, systemId));
            model.setValue(F_IS_VALID, Boolean.TRUE);
        }
    }

    /**
     * 公式或公式说明是否已修改（与打开时相比）
     * @param view 公式计算编辑界面
     */
    public static boolean formulaIsChanged(IFormView view) {
        IDataModel model = view.getModel();
        // Both sides go through textOf, so a missing cache entry equals an empty field. A change
        // to either the formula or the description counts.
        return !textOf(view.getPageCache().get(CACHE_ORIGINAL_FORMULA)).equals(textOf(model.getValue(F_FORMULA)))
                || !textOf(view.getPageCache().get(CACHE_ORIGINAL_DESCRIPTION)).equals(textOf(model.getValue(F_DESCRIPTION)));
    }

    /**
     * 构建回传给指标编辑界面的结果：公式、公式说明、公式翻译、共同维度
     * @param model 公式计算编辑界面的数据模型
     * @return 公式编辑结果
     */
    public static FAFFormulaResultDTO buildFormulaResultDTO(IDataModel model) {
        FAFFormulaResultDTO result = new FAFFormulaResultDTO();
        result.setFormula(textOf(model.getValue(F_FORMULA)));
        result.setDescription(textOf(model.getValue(F_DESCRIPTION)));
        result.setTranslation(textOf(model.getValue(F_TRANSLATION)));
        // Only rows with a selected dimension contribute an id; empty rows are skipped.
        DynamicObjectCollection dimensionRows = model.getEntryEntity(ENTRY_DIMENSION);
        List<Long> dimensionIds = new ArrayList<>(dimensionRows.size());
        for (DynamicObject row : dimensionRows) {
            DynamicObject dimension = row.getDynamicObject(F_E_DIMENSION);
            if (dimension != null) {
                dimensionIds.add(dimension.getLong("id"));
            }
        }
        result.setDimensionIds(dimensionIds);
        return result;
    }

    /**
     * Returns 0 instead of null when the parameter is missing, zero or unparsable, so queries
     * filtered by system never receive null.
     */
    private static Long systemIdOf(IFormView view) {
        Long systemId = toId(view.getFormShowParameter().getCustomParam(PARAM_SYSTEM));
        return systemId == null ? 0L : systemId;
    }

    /**
     * Normalizes any id parameter: null, 0 or a value that fails number parsing all become null,
     * so callers need only one check.
     */
    private static Long toId(Object value) {
        try {
            Long id = FAFUtils.toLongPkvalue(value);
            return id == null || id == 0L ? null : id;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Null becomes "", otherwise toString; every text read and compared in this class goes through
     * here.
     */
    private static String textOf(Object value) {
        return value == null ? "" : value.toString();
    }
}
