// Stand-in for the Kingdee Cosmic platform: the ORM over the in-memory store.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** The query as a DataSet; like the platform it sorts before it projects, so the order fields need not be selected. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
        }
        int selected = selectFields.split(",").length;
        StringBuilder fields = new StringBuilder(selectFields);
        for (String order : orderBys.split(",")) {
            fields.append(',').append(order.trim().split("\\s+")[0]);
        }
        DataSet sorted = QueryServiceHelper.queryDataSet(algoKey, entityName, fields.toString(), filters, orderBys);
        List<Object[]> rows = new ArrayList<>();
        for (Row row : sorted) {
            Object[] values = new Object[selected];
            for (int i = 0; i < selected; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        Field[] projected = Arrays.copyOf(sorted.getRowMeta().getFields(), selected);
        return Algo.create(algoKey).createDataSet(rows, new RowMeta(projected));
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Store.query(entityName, filters).size();
    }
}
