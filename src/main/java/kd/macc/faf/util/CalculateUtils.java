/*
 * Splits formulas into items at operators and whitespace and maps each item, so item codes can be
 * escaped into names of letters, digits and underscores and restored. format is the single
 * tokenizer: it gathers characters until a separator, passes the item to a callback and copies the
 * separator unchanged. formulaItemFormat escapes one item and restoreFormulaItem reverses it; each
 * also handles a whole formula through format. getElementFromFormula reuses format only to collect
 * the items.
 */
package kd.macc.faf.util;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 计算公式工具：公式由公式项（成员编码、报表项目编码）和运算符 + - * / ( ) 及空白组成。
 * <p>
 * 公式项转换为只含字母、数字、下划线的形式，使其可作为表达式变量名和字段名：字母、数字、下划线不变，
 * 其余字符写作 _xHHHH_（HHHH为字符的四位十六进制编码）；会与其后内容构成 _xHHHH_ 形式的下划线写作 _x005F_，
 * 保证能够还原。只含字母、数字、下划线的编码（如报表项目编码）除含 _xHHHH_ 形式外转换后不变。
 */
public class CalculateUtils {

    // 运算符与空白：公式项之间的分隔
    private static final String OPERATORS = "+-*/()";

    // 转换后的特殊字符
    private static final Pattern ESCAPED = Pattern.compile("_x([0-9A-Fa-f]{4})_");

    // 转义用的下划线
    private static final char ESCAPE_CHAR = '_';

    /**
     * 按公式项格式化公式：每个公式项替换为 itemFormatter 的结果，运算符、括号和空白原样保留
     * @param formula 公式，为null时按空公式处理
     * @param itemFormatter 公式项的替换，入参为公式项
     * @return 格式化后的公式
     */
    public static String format(String formula, Function<String, String> itemFormatter) {
        if (formula == null || formula.isEmpty()) {
            return "";
        }
        StringBuilder result = new StringBuilder(formula.length() * 2);
        StringBuilder item = new StringBuilder(16);
        for (int i = 0; i < formula.length(); i++) {
            char c = formula.charAt(i);
            // Each separator first flushes the pending item, so items keep their place in the
            // output.
            if (isSeparator(c)) {
                appendItem(result, item, itemFormatter);
                result.append(c);
            } else {
                item.append(c);
            }
        }
        // The trailing item has no separator after it and is flushed here.
        appendItem(result, item, itemFormatter);
        return result.toString();
    }

    /**
     * 转换一个公式项（如成员编码），使其只含字母、数字、下划线
     * @param item 公式项，为null时为空
     * @return 转换后的公式项
     */
    public static String formulaItemFormat(String item) {
        if (item == null) {
            return "";
        }
        StringBuilder result = new StringBuilder(item.length() + 8);
        for (int i = 0; i < item.length(); i++) {
            char c = item.charAt(i);
            // An underscore that would read as the start of an escape is escaped itself, so
            // restoring never mistakes plain text for one; e.g. a_x0041_b becomes a_x005F_x0041_b,
            // which restores to a_x0041_b.
            if (isWordChar(c) && !(c == ESCAPE_CHAR && formsEscape(item, i))) {
                result.append(c);
            } else {
                // Characters outside ASCII letters, digits and underscore become an escape, e.g.
                // '.' in A.1 gives A_x002E_1.
                result.append(escape(c));
            }
        }
        return result.toString();
    }

    /**
     * 转换公式项
     * @param text 公式或一个公式项
     * @param isFormula 为true时 text 为公式，转换其中每个公式项；为false时 text 为一个公式项
     * @return 转换后的公式或公式项
     */
    public static String formulaItemFormat(String text, boolean isFormula) {
        if (isFormula) {
            return format(text, CalculateUtils::formulaItemFormat);
        }
        return formulaItemFormat(text);
    }

    /**
     * 还原转换后的公式项（formulaItemFormat 的逆过程）
     * @param text 转换后的公式或公式项
     * @param isFormula 为true时 text 为公式，还原其中每个公式项；为false时 text 为一个公式项
     * @return 还原后的公式或公式项，为null时为空
     */
    public static String restoreFormulaItem(String text, boolean isFormula) {
        if (isFormula) {
            // Escaped text holds no separators, so format splits it into exactly the items that
            // were escaped and restores each.
            return format(text, item -> restoreFormulaItem(item, false));
        }
        if (text == null) {
            return "";
        }
        Matcher matcher = ESCAPED.matcher(text);
        StringBuffer result = new StringBuffer(text.length());
        while (matcher.find()) {
            // Four hex digits always fit a char, so every escape restores to exactly one
            // character.
            char c = (char) Integer.parseInt(matcher.group(1), 16);
            // quoteReplacement keeps a restored $ or backslash literal instead of reading it as a
            // group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(String.valueOf(c)));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * 取公式中的公式项（去重，按出现顺序）
     * @param formula 公式
     * @return 公式项
     */
    public static Set<String> getElementFromFormula(String formula) {
        Set<String> elements = new LinkedHashSet<>(16);
        // The formatter returns each item unchanged; only the collecting matters, and the set
        // drops duplicates while keeping first-appearance order.
        format(formula, item -> {
            elements.add(item);
            return item;
        });
        return elements;
    }

    private static void appendItem(StringBuilder result, StringBuilder item, Function<String, String> itemFormatter) {
        // An empty item means two separators in a row or a leading separator, so nothing is
        // emitted.
        if (item.length() > 0) {
            result.append(itemFormatter.apply(item.toString()));
            item.setLength(0);
        }
    }

    private static boolean isSeparator(char c) {
        return OPERATORS.indexOf(c) >= 0 || Character.isWhitespace(c);
    }

    private static boolean isWordChar(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == ESCAPE_CHAR;
    }

    // 下划线与其后的 xHHHH 及下一个字符（下划线或需转义的字符，转换后都以下划线开头）会构成 _xHHHH_ 形式
    private static boolean formsEscape(String text, int index) {
        // An escape needs x, four digits and a closing character, so the text must reach index+6;
        // shorter tails cannot form one.
        if (index + 6 >= text.length() || text.charAt(index + 1) != 'x') {
            return false;
        }
        for (int i = index + 2; i < index + 6; i++) {
            // Each of the four must be a hex digit that is also a word character, since anything
            // else would be escaped and break the pattern.
            if (Character.digit(text.charAt(i), 16) < 0 || !isWordChar(text.charAt(i))) {
                return false;
            }
        }
        char next = text.charAt(index + 6);
        // The next character closes the pattern if it is an underscore or would be escaped, since
        // an escape also starts with an underscore.
        return next == ESCAPE_CHAR || !isWordChar(next);
    }

    private static String escape(char c) {
        // %04X pads to four uppercase hex digits, the shape ESCAPED matches when restoring.
        return String.format("_x%04X_", (int) c);
    }
}
