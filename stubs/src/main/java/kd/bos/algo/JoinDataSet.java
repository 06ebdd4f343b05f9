// Stand-in for the Kingdee Cosmic platform: a join (inner or left) of two DataSets, built with on/select/finish.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final boolean leftOuter;
    private final List<String[]> conditions = new ArrayList<>();
    private String[] leftSelect;
    private String[] rightSelect;

    JoinDataSet(DataSet left, DataSet right, boolean leftOuter) {
        this.left = left;
        this.right = right;
        this.leftOuter = leftOuter;
    }

    // Several on(..) calls must all match.
    public JoinDataSet on(String leftField, String rightField) {
        conditions.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields) {
        return select(leftFields, new String[0]);
    }

    // Entries are "field", "field alias" or "field as alias".
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftSelect = leftFields;
        this.rightSelect = rightFields;
        return this;
    }

    public DataSet finish() {
        if (conditions.isEmpty()) {
            throw new IllegalStateException("Join without on(..)");
        }
        RowMeta leftMeta = left.getRowMeta();
        RowMeta rightMeta = right.getRowMeta();
        int[] leftKeys = new int[conditions.size()];
        int[] rightKeys = new int[conditions.size()];
        for (int i = 0; i < conditions.size(); i++) {
            leftKeys[i] = leftMeta.getFieldIndex(conditions.get(i)[0]);
            rightKeys[i] = rightMeta.getFieldIndex(conditions.get(i)[1]);
        }
        List<Field> fields = new ArrayList<>();
        int[] leftColumns = columns(leftMeta, leftSelect == null ? leftMeta.getFieldNames() : leftSelect, fields);
        int[] rightColumns = columns(rightMeta, rightSelect == null ? rightMeta.getFieldNames() : rightSelect, fields);

        Map<List<Object>, List<Object[]>> rightByKey = new HashMap<>();
        for (Object[] values : right.rows()) {
            List<Object> key = DataSet.keyOf(values, rightKeys);
            if (!key.contains(null)) {
                rightByKey.computeIfAbsent(key, k -> new ArrayList<>()).add(values);
            }
        }
        List<Object[]> result = new ArrayList<>();
        Object[] noMatch = new Object[rightMeta.getFieldCount()];
        for (Object[] values : left.rows()) {
            List<Object> key = DataSet.keyOf(values, leftKeys);
            List<Object[]> matches = key.contains(null) ? null : rightByKey.get(key);
            if (matches != null) {
                for (Object[] match : matches) {
                    result.add(combine(values, leftColumns, match, rightColumns));
                }
            } else if (leftOuter) {
                result.add(combine(values, leftColumns, noMatch, rightColumns));
            }
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), result);
    }

    private static int[] columns(RowMeta meta, String[] selects, List<Field> fields) {
        int[] columns = new int[selects.length];
        for (int i = 0; i < selects.length; i++) {
            String[] parts = selects[i].trim().split("\\s+");
            String alias;
            if (parts.length == 1) {
                alias = parts[0];
            } else if (parts.length == 2) {
                alias = parts[1];
            } else if (parts.length == 3 && "as".equalsIgnoreCase(parts[1])) {
                alias = parts[2];
            } else {
                throw new IllegalArgumentException("Bad select field: " + selects[i] + " in " + Arrays.toString(selects));
            }
            columns[i] = meta.getFieldIndex(parts[0]);
            fields.add(new Field(alias, meta.getField(columns[i]).getDataType()));
        }
        return columns;
    }

    private static Object[] combine(Object[] left, int[] leftColumns, Object[] right, int[] rightColumns) {
        Object[] out = new Object[leftColumns.length + rightColumns.length];
        for (int i = 0; i < leftColumns.length; i++) {
            out[i] = left[leftColumns[i]];
        }
        for (int i = 0; i < rightColumns.length; i++) {
            out[leftColumns.length + i] = right[rightColumns[i]];
        }
        return out;
    }
}
