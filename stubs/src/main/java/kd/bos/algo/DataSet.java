// Stand-in for the Kingdee Cosmic platform: an in-memory data set of rows (Object[]) described by a RowMeta.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.dataset.AbstractRow;

/*
 * Reading (hasNext/next/iterator) hands each row out once, as the platform's streaming data sets do;
 * a second pass needs copy(). The operations (join, union, map, ...) work on all the rows and return
 * a new data set; they do not move the read position of this one.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int position;
    private boolean closed;

    DataSet(RowMeta rowMeta, List<Object[]> rows) {
        for (Object[] values : rows) {
            if (values.length != rowMeta.getFieldCount()) {
                throw new IllegalArgumentException("Row has " + values.length + " values but the meta has "
                        + rowMeta.getFieldCount() + " fields: " + Arrays.toString(values));
            }
        }
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        return rows().size() > position;
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return row(rowMeta, rows.get(position++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        closed = true;
    }

    public DataSet copy() {
        return new DataSet(rowMeta, new ArrayList<>(rows()));
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> result = new ArrayList<>();
        for (Object[] values : rows()) {
            if (seen.add(keyOf(values, null))) {
                result.add(values);
            }
        }
        return new DataSet(rowMeta, result);
    }

    public DataSet filter(FilterFunction function) {
        List<Object[]> result = new ArrayList<>();
        for (Object[] values : rows()) {
            if (function.test(row(rowMeta, values))) {
                result.add(values);
            }
        }
        return new DataSet(rowMeta, result);
    }

    public DataSet map(MapFunction function) {
        RowMeta resultMeta = function.getResultRowMeta();
        List<Object[]> result = new ArrayList<>();
        for (Object[] values : rows()) {
            result.add(function.map(row(rowMeta, values)));
        }
        return new DataSet(resultMeta, result);
    }

    public DataSet removeFields(String[] fields) {
        Set<Integer> removed = new HashSet<>();
        for (String field : fields) {
            removed.add(rowMeta.getFieldIndex(field));
        }
        int[] kept = new int[rowMeta.getFieldCount() - removed.size()];
        List<Field> keptFields = new ArrayList<>();
        for (int i = 0, k = 0; i < rowMeta.getFieldCount(); i++) {
            if (!removed.contains(i)) {
                kept[k++] = i;
                keptFields.add(rowMeta.getField(i));
            }
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] values : rows()) {
            Object[] out = new Object[kept.length];
            for (int k = 0; k < kept.length; k++) {
                out[k] = values[kept[k]];
            }
            result.add(out);
        }
        return new DataSet(new RowMeta(keptFields.toArray(new Field[0])), result);
    }

    // Rows are matched by position; the result keeps this data set's fields.
    public DataSet union(DataSet... others) {
        List<Object[]> result = new ArrayList<>(rows());
        for (DataSet other : others) {
            if (other.rowMeta.getFieldCount() != rowMeta.getFieldCount()) {
                throw new IllegalArgumentException("Union needs the same field count: "
                        + rowMeta.getFieldCount() + " and " + other.rowMeta.getFieldCount());
            }
            result.addAll(other.rows());
        }
        return new DataSet(rowMeta, result);
    }

    // Each entry is "field", "field asc" or "field desc"; nulls sort first in ascending order.
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String spec : fields) {
            String[] parts = spec.trim().split("\\s+");
            int index = rowMeta.getFieldIndex(parts[0]);
            String direction = parts.length > 1 ? parts[1].toLowerCase(Locale.ROOT) : "asc";
            if (parts.length > 2 || !("asc".equals(direction) || "desc".equals(direction))) {
                throw new IllegalArgumentException("Bad order: " + spec);
            }
            boolean desc = "desc".equals(direction);
            Comparator<Object[]> byField = (a, b) -> compare(a[index], b[index]);
            order = order.thenComparing(desc ? byField.reversed() : byField);
        }
        List<Object[]> result = new ArrayList<>(rows());
        result.sort(order);
        return new DataSet(rowMeta, result);
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other, false);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other, true);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    // Counts the rows whose field is not null (distinct values only when asked), like SQL count.
    public int count(String field, boolean distinct) {
        int index = rowMeta.getFieldIndex(field);
        Set<Object> values = new HashSet<>();
        int count = 0;
        for (Object[] row : rows()) {
            if (row[index] != null) {
                count++;
                values.add(key(row[index]));
            }
        }
        return distinct ? values.size() : count;
    }

    public CachedDataSet cache(CacheHint hint) {
        CachedDataSet cached = new CachedDataSet(UUID.randomUUID().toString(), rowMeta,
                new ArrayList<>(rows()), System.currentTimeMillis() + hint.getTimeoutMillis());
        Algo.putCache(cached);
        return cached;
    }

    List<Object[]> rows() {
        if (closed) {
            throw new IllegalStateException("DataSet is closed");
        }
        return Collections.unmodifiableList(rows);
    }

    static Row row(RowMeta rowMeta, Object[] values) {
        return new ArrayRow(rowMeta, values);
    }

    // The values at the given indexes (all when null), made comparable across number types.
    static List<Object> keyOf(Object[] values, int[] indexes) {
        List<Object> key = new ArrayList<>();
        if (indexes == null) {
            for (Object value : values) {
                key.add(key(value));
            }
        } else {
            for (int index : indexes) {
                key.add(key(values[index]));
            }
        }
        return key;
    }

    static Object key(Object value) {
        if (value instanceof Number) {
            BigDecimal decimal = toDecimal((Number) value);
            return decimal == null ? value : decimal.stripTrailingZeros();
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            BigDecimal x = toDecimal((Number) a);
            BigDecimal y = toDecimal((Number) b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal toDecimal(Number number) {
        if (number instanceof BigDecimal) {
            return (BigDecimal) number;
        }
        if (number instanceof BigInteger) {
            return new BigDecimal((BigInteger) number);
        }
        if (number instanceof Double || number instanceof Float) {
            double d = number.doubleValue();
            return Double.isNaN(d) || Double.isInfinite(d) ? null : new BigDecimal(number.toString());
        }
        return BigDecimal.valueOf(number.longValue());
    }

    private static final class ArrayRow extends AbstractRow {
        ArrayRow(RowMeta rowMeta, Object[] values) {
            super(rowMeta, values);
        }
    }
}
