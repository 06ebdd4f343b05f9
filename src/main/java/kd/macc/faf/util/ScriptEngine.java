/*
 * Evaluates the JSON condition scripts built by ScriptBuilder against a map of field values.
 * runScript flattens the terms into tokens of brackets, term objects and and/or words; a
 * recursive-descent Evaluation then walks them with one shared cursor, or over and over primary,
 * where a primary is a bracketed group or one term tested against its field's value. Both sides
 * are normalized (base data to primary key, booleans to 1/0, dates and numeric text to BigDecimal)
 * before comparing.
 */
package kd.macc.faf.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计算 {@link ScriptBuilder} 构建的条件脚本：括号优先，其次“并且”，再次“或者”
 */
public class ScriptEngine {
    /**
     * A single shared instance; the engine has no fields and each run builds its own Evaluation.
     */
    private static final ScriptEngine ENGINE = new ScriptEngine();

    /**
     * 脚本引擎（无状态，可共用）
     */
    public static ScriptEngine getEngine() {
        return ENGINE;
    }

    /**
     * 计算条件脚本
     * @param script 条件脚本
     * @param parameters 字段 → 字段值（基础资料为其ID或属性值）
     * @return 条件是否成立；没有条件行时为false
     */
    public Object runScript(String script, Map<String, Object> parameters) {
        List<Object> tokens = new ArrayList<>();
        JSONArray terms = JSON.parseArray(script);
        for (int i = 0; i < terms.size(); i++) {
            JSONObject term = terms.getJSONObject(i);
            // Only ( characters of l and ) characters of r become tokens; any other characters in
            // those strings are ignored.
            brackets(tokens, term.getString("l"), '(');
            tokens.add(term);
            brackets(tokens, term.getString("r"), ')');
            // No and/or token follows the last term, since its g is skipped.
            if (i < terms.size() - 1) {
                tokens.add(term.getString("g"));
            }
        }
        // An empty term array gives false.
        if (tokens.isEmpty()) {
            return Boolean.FALSE;
        }
        // Tokens left after the top-level or returns, e.g. an unmatched ) followed by more terms,
        // are never read.
        return new Evaluation(tokens, parameters).or();
    }

    private static void brackets(List<Object> tokens, String brackets, char bracket) {
        for (char c : brackets == null ? new char[0] : brackets.toCharArray()) {
            if (c == bracket) {
                tokens.add(String.valueOf(c));
            }
        }
    }

    // 按 或者 → 并且 → 括号/条件行 的优先级递归计算
    private static class Evaluation {
        private final List<Object> tokens;
        private final Map<String, Object> parameters;
        /**
         * Cursor into tokens shared by or, and and primary; each advances it past what it parses.
         */
        private int position;

        Evaluation(List<Object> tokens, Map<String, Object> parameters) {
            this.tokens = tokens;
            this.parameters = parameters;
        }

        boolean or() {
            boolean result = and();
            while (position < tokens.size() && "or".equals(tokens.get(position))) {
                position++;
                // The non-short-circuit | still calls and() when result is already true, which is
                // needed to move the cursor past the right-hand operand.
                result = and() | result;
            }
            return result;
        }

        boolean and() {
            boolean result = primary();
            while (position < tokens.size() && "and".equals(tokens.get(position))) {
                position++;
                // & is used for the same reason as | in or(): primary() must run to consume its
                // tokens.
                result = primary() & result;
            }
            return result;
        }

        boolean primary() {
            Object token = tokens.get(position++);
            if ("(".equals(token)) {
                boolean result = or();
                // A missing closing bracket is accepted: the group runs to the end of the tokens.
                if (position < tokens.size() && ")".equals(tokens.get(position))) {
                    position++;
                }
                return result;
            }
            JSONObject term = (JSONObject) token;
            // A field missing from parameters reads as null; keys are the f strings, e.g.
            // org.number.
            return test(parameters.get(term.getString("f")), term.getString("o"), term.getJSONArray("v"));
        }

        private static boolean test(Object value, String operator, JSONArray values) {
            // =, !=, >, < and like use only the first value; in and not in scan all of them. An
            // empty value list makes first null.
            Object first = values.isEmpty() ? null : values.get(0);
            switch (operator) {
                case "=":
                    return same(value, first);
                case "!=":
                    return !same(value, first);
                case ">":
                    // compare returns 0 when either side is null, so a null never passes > or <.
                    return compare(value, first) > 0;
                case "<":
                    return compare(value, first) < 0;
                case "in":
                    // in with no values is false; not in with no values is true.
                    return values.stream().anyMatch(v -> same(value, v));
                case "not in":
                    return values.stream().noneMatch(v -> same(value, v));
                case "like":
                    // A substring test on the raw, unnormalized value's text, with the search text
                    // quoted so regex characters are literal; e.g. ABC123 like 12 is true.
                    return value != null && first != null && Pattern.compile(".*" + Pattern.quote(first.toString()) + ".*",
                            Pattern.DOTALL).matcher(value.toString()).matches();
                case "is null":
                    return normal(value) == null;
                case "is not null":
                    return normal(value) != null;
                default:
                    throw new IllegalArgumentException(operator);
            }
        }

        private static Object normal(Object v) {
            if (v instanceof DynamicObject) {
                // Base data compares by its primary key, normalized again, so a numeric key
                // becomes BigDecimal.
                return normal(((DynamicObject) v).getPkValue());
            }
            if (v instanceof Collection) {
                // An empty collection counts as null; others compare by their toString.
                return ((Collection<?>) v).isEmpty() ? null : v.toString();
            }
            if (v instanceof Boolean) {
                // Booleans become 1 or 0, so a checkbox matches a numeric 1/0 or the text "1"/"0".
                return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
            }
            if (v instanceof Date) {
                // Dates become epoch milliseconds, the same unit ScriptBuilder's toMillis writes
                // into scripts.
                return new BigDecimal(((Date) v).getTime());
            }
            // Only plain decimal text (optional minus, digits, optional fraction) counts as a
            // number; e.g. "1e3" or "+5" stays text.
            if (v instanceof Number || v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
                return new BigDecimal(v.toString());
            }
            // "" counts as null, so is null holds for an empty string too.
            return v == null || "".equals(v) ? null : v;
        }

        private static boolean same(Object a, Object b) {
            Object x = normal(a);
            Object y = normal(b);
            if (x instanceof BigDecimal && y instanceof BigDecimal) {
                // compareTo ignores scale, so 1.0 equals 1.
                return ((BigDecimal) x).compareTo((BigDecimal) y) == 0;
            }
            // Otherwise values compare by toString; two nulls are equal, a null and a non-null are
            // not.
            return x == null ? y == null : y != null && x.toString().equals(y.toString());
        }

        // 空值不满足大于、小于
        private static int compare(Object a, Object b) {
            Object x = normal(a);
            Object y = normal(b);
            if (x == null || y == null) {
                return 0;
            }
            if (x instanceof BigDecimal && y instanceof BigDecimal) {
                return ((BigDecimal) x).compareTo((BigDecimal) y);
            }
            // Mixed types fall back to text order, e.g. BigDecimal 10 against text abc compares
            // "10" with "abc".
            return x.toString().compareTo(y.toString());
        }
    }
}
