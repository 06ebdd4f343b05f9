// Stand-in for the Kingdee Cosmic platform: a DataSet grouped by key fields, reduced group by group.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final int[] keys;

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.keys = new int[fields == null ? 0 : fields.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = source.getRowMeta().getFieldIndex(fields[i]);
        }
    }

    // Groups come in the order their first row appears; each group's rows keep their order.
    public DataSet reduceGroup(GroupReduceFunction function) {
        RowMeta sourceMeta = source.getRowMeta();
        Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
        for (Object[] values : source.rows()) {
            groups.computeIfAbsent(DataSet.keyOf(values, keys), k -> new ArrayList<>())
                    .add(DataSet.row(sourceMeta, values));
        }
        List<Object[]> result = new ArrayList<>();
        for (List<Row> group : groups.values()) {
            function.reduce(group, result::add);
        }
        return new DataSet(function.getResultRowMeta(), result);
    }
}
