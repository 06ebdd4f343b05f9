// Stand-in for the Kingdee Cosmic platform: a query condition, evaluated in memory over DynamicObjects.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter implements Serializable {
    private String property;
    private final String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    /** A condition written as an expression; the stand-in knows only the always-true "1=1". */
    public static QFilter of(String expression, Object... params) {
        // The params are ignored here and any expression other than "1=1" tests false in testSelf,
        // whereas the platform builds a real condition from the expression and its params.
        return new QFilter(expression, "expr", null);
    }

    /** The conditions joined to this one, in order. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> result = new ArrayList<>();
        for (Object[] nest : nests) {
            result.add(new QFilterNest("and".equals(nest[0]), (QFilter) nest[1]));
        }
        return result;
    }

    /** A condition joined with AND or OR. */
    public static class QFilterNest implements Serializable {
        private final boolean and;
        private final QFilter filter;

        QFilterNest(boolean and, QFilter filter) {
            this.and = and;
            this.filter = filter;
        }

        public boolean isAnd() {
            return and;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Joins another condition with AND, in place, like the platform. */
    public QFilter and(QFilter other) {
        nests.add(new Object[]{"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Joins another condition with OR, in place, like the platform. */
    public QFilter or(QFilter other) {
        nests.add(new Object[]{"or", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Evaluates the condition and its nested ones, left to right, against a row. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject row) {
        if ("expr".equals(cp)) {
            return "1=1".equals(property.replace(" ", ""));
        }
        List<Object> values = valuesOf(row, property);
        if (values.isEmpty()) {
            values = Collections.singletonList(null);
        }
        for (Object v : values) {
            if (compare(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean compare(Object v) {
        switch (cp) {
            case "=":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case ">":
                return order(v, value) > 0;
            case ">=":
                return order(v, value) >= 0;
            case "<":
                return order(v, value) < 0;
            case "<=":
                return order(v, value) <= 0;
            case "in":
                return items(value).stream().anyMatch(item -> same(v, item));
            case "not in":
                return items(value).stream().noneMatch(item -> same(v, item));
            case "like":
                return v != null && likePattern(String.valueOf(value)).matcher(v.toString()).matches();
            case "is null":
                return v == null || "".equals(v);
            case "is not null":
                return v != null && !"".equals(v);
            default:
                throw new IllegalArgumentException("unknown compare type " + cp);
        }
    }

    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static Object normal(Object v) {
        if (v instanceof DynamicObject) {
            return normal(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Date) {
            return new BigDecimal(((Date) v).getTime());
        }
        if (v instanceof LocalDate || v instanceof LocalDateTime) {
            // compared as the date it stands for, at the start of its day when it has no time
            return normal(v instanceof LocalDate ? java.sql.Date.valueOf((LocalDate) v) : Timestamp.valueOf((LocalDateTime) v));
        }
        if (v instanceof String) {
            String s = (String) v;
            if (!s.isEmpty() && s.matches("-?\\d+(\\.\\d+)?")) {
                return new BigDecimal(s);
            }
            if (s.trim().isEmpty()) {
                // the database keeps an empty text as one blank
                return "";
            }
        }
        return v;
    }

    private static boolean same(Object a, Object b) {
        Object x = normal(a);
        Object y = normal(b);
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y) == 0;
        }
        return x == null ? y == null : y != null && x.toString().equals(y.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        Object x = normal(a);
        Object y = normal(b);
        if (x == null || y == null) {
            return x == y ? 0 : x == null ? -1 : 1;
        }
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y);
        }
        return ((Comparable) x.toString()).compareTo(y.toString());
    }

    /**
     * The values of a dotted path (model.number) in a row: through basedata references,
     * and over every row of an entry or mulbasedata collection on the way.
     */
    public static List<Object> valuesOf(DynamicObject row, String path) {
        List<Object> current = new ArrayList<>();
        current.add(row);
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (o instanceof DynamicObject) {
                    DynamicObject obj = (DynamicObject) o;
                    if (!obj.containsProperty(parts[i]) && obj.containsProperty("fbasedataid")) {
                        obj = obj.getDynamicObject("fbasedataid");
                        if (obj == null) {
                            continue;
                        }
                    }
                    Object v = obj.get(parts[i]);
                    if (v instanceof DynamicObjectCollection) {
                        next.addAll((DynamicObjectCollection) v);
                    } else {
                        next.add(v);
                    }
                }
            }
            current = next;
        }
        return current;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + (cp.contains("null") ? "" : " " + show(value)));
        for (Object[] nest : nests) {
            s.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return s.toString();
    }

    private static String show(Object value) {
        if (value instanceof Collection || value instanceof Object[]) {
            return items(value).toString().replace('[', '(').replace(']', ')');
        }
        return value instanceof String ? "'" + value + "'" : String.valueOf(value);
    }
}
