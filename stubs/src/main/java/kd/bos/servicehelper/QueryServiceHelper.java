// Stand-in for the Kingdee Cosmic platform: queries over the in-memory store, rows shaped by the selected fields.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /**
     * selectFields: "id,name,model.number as modelnumber"; a basedata field alone gives its id.
     * Fields of an entry ("entry.field") give one row per entry row of each head row.
     */
    /** The rows in the order given ("field asc|desc", ...), at most top of them (all when top is negative). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        String[] specs = orderBys == null || orderBys.trim().isEmpty() ? new String[0] : orderBys.split(",");
        StringBuilder fields = new StringBuilder(selectFields);
        for (int i = 0; i < specs.length; i++) {
            // an order field need not be selected: it is queried as a hidden column
            fields.append(',').append(specs[i].trim().split("\\s+")[0]).append(" orderby_").append(i);
        }
        DynamicObjectCollection all = query(entityName, fields.toString(), filters);
        List<DynamicObject> sorted = new ArrayList<>(all);
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (int i = 0; i < specs.length; i++) {
            String[] parts = specs[i].trim().split("\\s+");
            String column = "orderby_" + i;
            Comparator<DynamicObject> byField = Comparator.comparing(row -> (Comparable) row.get(column),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byField.reversed() : byField);
        }
        sorted.sort(order);
        // the rows keep the selected columns only: the hidden order columns come last
        DynamicObjectType type = new DynamicObjectType(entityName);
        all.getDynamicObjectType().getPropertyList().stream().limit(all.getDynamicObjectType().getPropertyList().size() - specs.length)
                .forEach(type::addProperty);
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (DynamicObject row : top < 0 ? sorted : sorted.subList(0, Math.min(top, sorted.size()))) {
            DynamicObject out = rows.addNew();
            for (DynamicProperty p : rows.getDynamicObjectType().getPropertyList()) {
                out.set(p.getName(), row.get(p.getName()));
            }
        }
        return rows;
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<String[]> columns = new ArrayList<>();
        DynamicObjectType type = new DynamicObjectType(entityName);
        String entry = null;
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(entityName);
        for (String field : selectFields.split(",")) {
            // "field", "field as alias" or "field alias"
            String[] parts = field.trim().split("(?i)\\s+(?:as\\s+)?");
            String alias = parts.length > 1 ? parts[1].trim() : parts[0];
            columns.add(new String[]{parts[0], alias});
            type.addProperty(new DynamicProperty(alias, "query", null, null));
            DynamicProperty first = entityType.getProperty(parts[0].split("\\.")[0]);
            if (first != null && "entry".equals(first.getType())) {
                entry = first.getName();
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (DynamicObject row : Store.query(entityName, filters)) {
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null) : new ArrayList<>(row.getDynamicObjectCollection(entry));
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject out = result.addNew();
                for (String[] column : columns) {
                    if (column[0].startsWith("'")) {
                        // a literal column: 'text' as alias
                        out.set(column[1], column[0].substring(1, column[0].length() - 1));
                        continue;
                    }
                    if (column[0].matches("-?\\d+")) {
                        // a number column: 0 alias
                        out.set(column[1], Long.valueOf(column[0]));
                        continue;
                    }
                    boolean inEntry = entry != null && column[0].startsWith(entry + ".");
                    List<Object> values = !inEntry ? QFilter.valuesOf(row, column[0])
                            : entryRow == null ? Collections.emptyList() : QFilter.valuesOf(entryRow, column[0].substring(entry.length() + 1));
                    Object value = values.isEmpty() ? null : values.get(0);
                    out.set(column[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                            : value instanceof LocaleString ? value.toString() : value);
                }
            }
        }
        return result;
    }

    /** The first row of the query, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The primary keys of the matching rows, at most top of them (all when top is negative). */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> keys = new ArrayList<>();
        // orderBys is ignored in this stub, so the keys come in the store's order, unlike the
        // platform, which sorts them by it.
        for (DynamicObject row : Store.query(entityName, filters)) {
            if (top >= 0 && keys.size() >= top) {
                break;
            }
            keys.add(row.getPkValue());
        }
        return keys;
    }

    /** The query as an in-memory DataSet; each column typed by its field (text, long, integer, decimal, boolean, date). */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(entityName);
        List<Field> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+(?:as\\s+)?");
            fields.add(new Field(parts.length > 1 ? parts[1].trim() : parts[0],
                    parts[0].matches("-?\\d+") ? DataType.LongType : dataType(entityType, parts[0])));
        }
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] value = new Object[fields.size()];
            for (int i = 0; i < value.length; i++) {
                value[i] = row.get(fields.get(i).getName());
            }
            values.add(value);
        }
        DataSet dataSet = Algo.create(algoKey).createDataSet(values, new RowMeta(fields.toArray(new Field[0])));
        return orderBys == null || orderBys.trim().isEmpty() ? dataSet : dataSet.orderBy(orderBys.split(","));
    }

    /** The first top rows of the query (all when top is negative). */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        DataSet dataSet = queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
        if (top < 0) {
            return dataSet;
        }
        List<Object[]> rows = new ArrayList<>();
        for (kd.bos.algo.Row row : dataSet.copy()) {
            if (rows.size() >= top) {
                break;
            }
            Object[] values = new Object[dataSet.getRowMeta().getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        return Algo.create(algoKey).createDataSet(rows, dataSet.getRowMeta());
    }

    private static DataType dataType(DynamicObjectType entityType, String path) {
        DynamicObjectType type = entityType;
        DynamicProperty property = null;
        for (String part : path.split("\\.")) {
            property = type == null ? null : Meta.findProperty(type, part);
            if (property == null) {
                return DataType.StringType;
            }
            type = "basedata".equals(property.getType()) ? EntityMetadataCache.getDataEntityType(property.getRefEntity()) : null;
        }
        switch (property.getType()) {
            case "long":
            case "basedata":
                return "basedata".equals(property.getType()) && String.class.equals(type.getPrimaryKey().getPropertyType())
                        ? DataType.StringType : DataType.LongType;
            case "integer":
                return DataType.IntegerType;
            case "decimal":
                return DataType.BigDecimalType;
            case "checkbox":
                return DataType.BooleanType;
            case "date":
            case "datetime":
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }
}
