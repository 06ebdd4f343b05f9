// Stand-in for the Kingdee Cosmic platform: the base of the rows a DataSet hands out (values + converting getters).
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class AbstractRow implements Row {
    private final RowMeta rowMeta;
    private final Object[] values;

    protected AbstractRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object[] values() {
        return values.clone();
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    @Override
    public String getString(int index) {
        return toStr(get(index));
    }

    @Override
    public String getString(String field) {
        return toStr(get(field));
    }

    @Override
    public Long getLong(int index) {
        return toLong(get(index));
    }

    @Override
    public Long getLong(String field) {
        return toLong(get(field));
    }

    @Override
    public Integer getInteger(int index) {
        Long value = toLong(get(index));
        return value == null ? null : value.intValue();
    }

    @Override
    public Integer getInteger(String field) {
        Long value = toLong(get(field));
        return value == null ? null : value.intValue();
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        return toDecimal(get(index));
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return toDecimal(get(field));
    }

    @Override
    public Boolean getBoolean(int index) {
        return toBoolean(get(index));
    }

    @Override
    public Boolean getBoolean(String field) {
        return toBoolean(get(field));
    }

    @Override
    public Date getDate(int index) {
        return toDate(get(index));
    }

    @Override
    public Date getDate(String field) {
        return toDate(get(field));
    }

    // Null stays null (the platform's rows hand out boxed values); other values convert or fail.
    private static String toStr(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    private static Long toLong(Object value) {
        BigDecimal decimal = toDecimal(value);
        return decimal == null ? null : decimal.longValue();
    }

    private static BigDecimal toDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + value, e);
        }
    }

    private static Boolean toBoolean(Object value) {
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return toDecimal(value).signum() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    private static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + value, e);
        }
    }
}
