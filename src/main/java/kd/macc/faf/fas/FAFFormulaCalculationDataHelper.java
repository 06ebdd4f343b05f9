/*
 * Parses, checks, translates and evaluates composite-index formulas that refer to other indexes as
 * bracketed numbers. One tokenizer and one recursive-descent parser serve two modes. With a null
 * value function, parse only checks structure and yields ONE for every operand and operation. With
 * a function, it computes BigDecimal results, turning null operands and division by zero into
 * null. Translation and validation first run the syntax check, then load the referenced indexes of
 * the same system by number and report the first missing one. Validation also walks composite
 * formulas recursively to catch references back to the current index. Errors are raised as
 * KDBizException, whose message the translate and validate methods return as text.
 */
package kd.macc.faf.fas;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.fas.enums.FAFIndexCategoryEnum;

/**
 * 复合指标公式的解析、校验、翻译与计算
 * <p>
 * 公式以“[指标编码]”引用同一分析体系下的指标，可含数值常量、+ - * / 运算符与括号，如“([A01]-[A02])/[A02]*100”。
 */
public class FAFFormulaCalculationDataHelper {

    /**
     * 指标实体
     */
    public static final String ENTITY_FASINDEX = "pa_fasindex";

    /**
     * Keys read from pa_fasindex objects; references follows the indexformula text only for
     * indexes whose category resolves to COMPOSITE.
     */
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_SYSTEM = "system";
    private static final String FIELD_CATEGORY = "category";
    private static final String FIELD_FORMULA = "indexformula";

    /**
     * 除法结果保留的小数位数
     */
    private static final int DIVIDE_SCALE = 10;

    /**
     * Group 1 is the raw text between a '[' and the next ']' with no brackets inside, so callers
     * trim it: "[ A01 ]*2" yields "A01".
     */
    private static final Pattern INDEX_REF = Pattern.compile("\\[([^\\[\\]]*)]");

    /**
     * 把公式中的指标编码翻译为指标名称，如“[A01]+[A02]”翻译为“[营业收入]+[营业成本]”
     * @param formula 公式
     * @param systemId 分析体系ID
     * @return 翻译后的公式；公式为空时为空文本；公式有误时为错误信息
     */
    public static String translateFormulaExpression(String formula, Long systemId) {
        // A blank formula translates to empty text here, while validate rejects it through parse
        // with the empty-expression message.
        if (StringUtils.isBlank(formula)) {
            return "";
        }
        try {
            // The syntax check runs before any data is loaded, so a malformed formula returns the
            // parser message without a query.
            parse(formula, null);
        } catch (KDBizException e) {
            return e.getMessage();
        }
        // The loop below reports the first missing number in order of first occurrence, so the
        // lookup in the replacement loop never finds a missing key.
        Map<String, DynamicObject> indexes = loadIndexesByNumber(parseIndexNumbers(formula), systemId);
        for (String number : parseIndexNumbers(formula)) {
            if (!indexes.containsKey(number)) {
                return indexNotExists(number);
            }
        }
        Matcher matcher = INDEX_REF.matcher(formula);
        StringBuffer translation = new StringBuffer();
        while (matcher.find()) {
            // The group is trimmed exactly as in parseIndexNumbers, so it matches the checked
            // keys. quoteReplacement keeps a name containing '$' or '\' literal.
            String name = indexes.get(matcher.group(1).trim()).getString(FIELD_NAME);
            matcher.appendReplacement(translation, Matcher.quoteReplacement("[" + name + "]"));
        }
        matcher.appendTail(translation);
        return translation.toString();
    }

    /**
     * 校验公式：语法正确、引用的指标都存在于分析体系中、不引用当前指标（直接或经其他复合指标间接引用）
     * @param formula 公式
     * @param systemId 分析体系ID
     * @param currentIndexId 当前编辑的指标ID，新指标为空或0
     * @return 错误信息，公式正确时为null
     */
    public static String validateFormulaExpression(String formula, Long systemId, Object currentIndexId) {
        try {
            parse(formula, null);
        } catch (KDBizException e) {
            return e.getMessage();
        }
        // toId maps null, 0 or a non-numeric id to null, which turns off both the self-reference
        // and the cycle checks for a new index.
        Long currentId = toId(currentIndexId);
        List<String> numbers = parseIndexNumbers(formula);
        Map<String, DynamicObject> indexes = loadIndexesByNumber(numbers, systemId);
        for (String number : numbers) {
            DynamicObject index = indexes.get(number);
            if (index == null) {
                return indexNotExists(number);
            }
            if (currentId != null && currentId.equals(index.getPkValue())) {
                return ResManager.loadKDString("公式不能引用当前指标。", "FAFFormulaCalculationDataHelper_0", "macc-faf-formplugin", new Object[0]);
            }
            // Each referenced index gets a fresh visited set, so a shared sub-index is walked
            // again under every top-level reference.
            if (currentId != null && references(index, currentId, systemId, new HashSet<>())) {
                return String.format(ResManager.loadKDString("指标“%s”的公式引用了当前指标，形成循环引用。", "FAFFormulaCalculationDataHelper_1", "macc-faf-formplugin", new Object[0]),
                        index.getString(FIELD_NAME));
            }
        }
        return null;
    }

    /**
     * 公式引用的指标编码，按首次出现的顺序、去重
     * @param formula 公式
     * @return 指标编码
     */
    public static List<String> parseIndexNumbers(String formula) {
        // LinkedHashSet keeps first-occurrence order and drops repeats: "[A]+[B]*[A]" gives [A,
        // B]. No syntax check is made here; only complete bracket pairs are picked up.
        Set<String> numbers = new LinkedHashSet<>();
        if (StringUtils.isNotBlank(formula)) {
            Matcher matcher = INDEX_REF.matcher(formula);
            while (matcher.find()) {
                numbers.add(matcher.group(1).trim());
            }
        }
        return new ArrayList<>(numbers);
    }

    /**
     * 检查公式语法
     * @param formula 公式
     * @throws KDBizException 公式有误，信息指明错误
     */
    public static void checkSyntax(String formula) {
        parse(formula, null);
    }

    /**
     * 计算公式的值
     * @param formula 公式
     * @param indexValue 按指标编码取指标的值
     * @return 公式的值；任一参与运算的值为空或除数为0时为null
     * @throws KDBizException 公式有误
     */
    public static BigDecimal evaluate(String formula, Function<String, BigDecimal> indexValue) {
        return parse(formula, indexValue);
    }

    /**
     * 按编码加载分析体系下的指标
     * @param numbers 指标编码
     * @param systemId 分析体系ID
     * @return 编码到指标的映射，不存在的编码不在其中
     */
    public static Map<String, DynamicObject> loadIndexesByNumber(Collection<String> numbers, Long systemId) {
        Map<String, DynamicObject> result = new HashMap<>(numbers.size());
        // An empty collection returns the empty map without querying.
        if (numbers.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter(FIELD_NUMBER, "in", new ArrayList<>(numbers));
        // A null system id is queried as 0 rather than left out of the filter.
        filter.and(new QFilter(FIELD_SYSTEM, "=", systemId == null ? 0L : systemId));
        for (DynamicObject index : BusinessDataServiceHelper.loadFromCache(ENTITY_FASINDEX, filter.toArray()).values()) {
            // Keyed by the stored number; if two loaded rows share a number, the later one
            // replaces the earlier.
            result.put(index.getString(FIELD_NUMBER), index);
        }
        return result;
    }

    private static String indexNotExists(String number) {
        return String.format(ResManager.loadKDString("指标“%s”不存在。", "FAFFormulaCalculationDataHelper_2", "macc-faf-formplugin", new Object[0]), number);
    }

    // 复合指标的公式是否直接或间接引用了指定指标
    private static boolean references(DynamicObject index, Long targetId, Long systemId, Set<Object> visited) {
        // A failed add means this index was already walked, which stops cycles among other
        // indexes. Non-composite indexes have no formula to follow.
        if (!visited.add(index.getPkValue())
                || FAFIndexCategoryEnum.COMPOSITE != FAFIndexCategoryEnum.getEnum(index.getString(FIELD_CATEGORY))) {
            return false;
        }
        // Children come from the same system; numbers that no longer exist are silently absent
        // from the map and skipped.
        Map<String, DynamicObject> children = loadIndexesByNumber(parseIndexNumbers(index.getString(FIELD_FORMULA)), systemId);
        for (DynamicObject child : children.values()) {
            // The target is tested before recursing, so a direct reference is found without
            // loading the child's own formula.
            if (targetId.equals(child.getPkValue()) || references(child, targetId, systemId, visited)) {
                return true;
            }
        }
        return false;
    }

    private static Long toId(Object pkValue) {
        try {
            // NumberFormatException from the conversion is treated like an absent id.
            Long id = FAFUtils.toLongPkvalue(pkValue);
            return id == null || id == 0L ? null : id;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // 递归下降解析；indexValue 为空时只检查语法
    private static BigDecimal parse(String formula, Function<String, BigDecimal> indexValue) {
        if (StringUtils.isBlank(formula)) {
            throw new KDBizException(ResManager.loadKDString("表达式不能为空。", "FAFFormulaCalculationDataHelper_3", "macc-faf-formplugin", new Object[0]));
        }
        // Any tokens left after a full expression mean it ended early. A leftover ')' is an
        // unmatched bracket. Anything else lacks an operator, e.g. "[A] 2" stops after [A] and
        // reports "2".
        Parser parser = new Parser(tokenize(formula), indexValue);
        BigDecimal value = parser.expression();
        if (parser.position < parser.tokens.size()) {
            Token token = parser.tokens.get(parser.position);
            if (")".equals(token.text)) {
                throw bracketsMismatch();
            }
            throw new KDBizException(String.format(ResManager.loadKDString("表达式错误：“%s”前缺少运算符。", "FAFFormulaCalculationDataHelper_4", "macc-faf-formplugin", new Object[0]),
                    token.text));
        }
        return value;
    }

    private static KDBizException bracketsMismatch() {
        return new KDBizException(ResManager.loadKDString("表达式错误：括号不匹配。", "FAFFormulaCalculationDataHelper_5", "macc-faf-formplugin", new Object[0]));
    }

    /**
     * Whitespace is skipped; a reference runs to the next ']'; a number is a run of digits and
     * dots parsed by BigDecimal, so "1.2.3" or "." is unrecognised. Each operator or bracket is
     * one token; any other character is rejected.
     */
    private static List<Token> tokenize(String formula) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < formula.length()) {
            char c = formula.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '[') {
                int end = formula.indexOf(']', i);
                if (end < 0) {
                    throw new KDBizException(ResManager.loadKDString("表达式错误：指标引用缺少“]”。", "FAFFormulaCalculationDataHelper_6", "macc-faf-formplugin", new Object[0]));
                }
                String number = formula.substring(i + 1, end).trim();
                // An inner '[' shows up here, as in "[A[B]", because indexOf found the first ']'
                // after the opening one.
                if (number.isEmpty() || number.indexOf('[') >= 0) {
                    throw new KDBizException(ResManager.loadKDString("表达式错误：指标引用“[]”中应为指标编码。", "FAFFormulaCalculationDataHelper_7", "macc-faf-formplugin", new Object[0]));
                }
                tokens.add(new Token(TokenType.INDEX, number));
                i = end + 1;
            } else if (Character.isDigit(c) || c == '.') {
                int start = i;
                // Signs and exponents are not part of a number: "-3" becomes '-' then 3, and
                // factor applies the minus.
                while (i < formula.length() && (Character.isDigit(formula.charAt(i)) || formula.charAt(i) == '.')) {
                    i++;
                }
                String text = formula.substring(start, i);
                try {
                    tokens.add(new Token(TokenType.NUMBER, text, new BigDecimal(text)));
                } catch (NumberFormatException e) {
                    throw unknownToken(text);
                }
            } else if ("+-*/()".indexOf(c) >= 0) {
                tokens.add(new Token(TokenType.SYMBOL, String.valueOf(c)));
                i++;
            } else {
                throw unknownToken(String.valueOf(c));
            }
        }
        return tokens;
    }

    private static KDBizException unknownToken(String text) {
        return new KDBizException(String.format(ResManager.loadKDString("表达式错误：无法识别“%s”。", "FAFFormulaCalculationDataHelper_8", "macc-faf-formplugin", new Object[0]), text));
    }

    private enum TokenType {
        INDEX, NUMBER, SYMBOL
    }

    /**
     * number is filled only for NUMBER tokens; INDEX tokens carry the trimmed index number in
     * text.
     */
    private static final class Token {
        private final TokenType type;
        private final String text;
        private final BigDecimal number;

        private Token(TokenType type, String text) {
            this(type, text, null);
        }

        private Token(TokenType type, String text, BigDecimal number) {
            this.type = type;
            this.text = text;
            this.number = number;
        }
    }

    /**
     * position is the index of the next unread token, shared by the mutually recursive methods,
     * each of which consumes tokens by advancing it.
     */
    private static final class Parser {
        private final List<Token> tokens;
        private final Function<String, BigDecimal> indexValue;
        private int position;

        private Parser(List<Token> tokens, Function<String, BigDecimal> indexValue) {
            this.tokens = tokens;
            this.indexValue = indexValue;
        }

        // expression := term (('+' | '-') term)*
        private BigDecimal expression() {
            BigDecimal value = term();
            while (peek("+") || peek("-")) {
                String operator = tokens.get(position++).text;
                BigDecimal right = term();
                value = apply(operator, value, right);
            }
            return value;
        }

        // term := factor (('*' | '/') factor)*
        private BigDecimal term() {
            BigDecimal value = factor();
            while (peek("*") || peek("/")) {
                String operator = tokens.get(position++).text;
                BigDecimal right = factor();
                value = apply(operator, value, right);
            }
            return value;
        }

        // factor := ('+' | '-') factor | NUMBER | INDEX | '(' expression ')'
        private BigDecimal factor() {
            // Reached when an operand is required but input has run out, e.g. "[A]+".
            if (position >= tokens.size()) {
                throw new KDBizException(ResManager.loadKDString("表达式错误：表达式不完整。", "FAFFormulaCalculationDataHelper_9", "macc-faf-formplugin", new Object[0]));
            }
            Token token = tokens.get(position++);
            switch (token.type) {
                case NUMBER:
                    return token.number;
                case INDEX:
                    // In syntax-only mode every index counts as ONE and nothing is looked up; a
                    // null from the value function propagates as null.
                    return indexValue == null ? BigDecimal.ONE : indexValue.apply(token.text);
                default:
                    break;
            }
            if ("-".equals(token.text) || "+".equals(token.text)) {
                BigDecimal value = factor();
                // Signs nest recursively, so "--2" is 2, and a null operand stays null under
                // either sign.
                return value == null || "+".equals(token.text) ? value : value.negate();
            }
            if ("(".equals(token.text)) {
                BigDecimal value = expression();
                // The inner expression must be followed by ')': "(1+2" fails here as a bracket
                // mismatch.
                if (!peek(")")) {
                    throw bracketsMismatch();
                }
                position++;
                return value;
            }
            // A ')' where an operand is expected, as in "()" or "1+)".
            if (")".equals(token.text)) {
                throw bracketsMismatch();
            }
            // The remaining case is '*' or '/' where an operand is expected, e.g. "*2".
            throw new KDBizException(String.format(ResManager.loadKDString("表达式错误：运算符“%s”缺少运算对象。", "FAFFormulaCalculationDataHelper_10", "macc-faf-formplugin", new Object[0]),
                    token.text));
        }

        private boolean peek(String symbol) {
            // Only SYMBOL tokens match, and nothing is consumed.
            return position < tokens.size() && tokens.get(position).type == TokenType.SYMBOL && symbol.equals(tokens.get(position).text);
        }

        private BigDecimal apply(String operator, BigDecimal left, BigDecimal right) {
            // Syntax-only mode returns ONE without checking the divisor, so "1/0" passes
            // checkSyntax but evaluates to null.
            if (indexValue == null) {
                return BigDecimal.ONE;
            }
            if (left == null || right == null) {
                return null;
            }
            switch (operator) {
                case "+":
                    return left.add(right);
                case "-":
                    return left.subtract(right);
                case "*":
                    return left.multiply(right);
                default:
                    // Quotients keep 10 decimals, rounded HALF_UP: 1/3 gives 0.3333333333. signum
                    // catches zero at any scale, such as 0.00.
                    return right.signum() == 0 ? null : left.divide(right, DIVIDE_SCALE, RoundingMode.HALF_UP);
            }
        }
    }
}
