// Stand-in for the Kingdee Cosmic platform: queries over the in-memory store, rows shaped by the selected fields.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /** selectFields: "id,name,model.number as modelnumber"; a basedata field alone gives its id. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<String[]> columns = new ArrayList<>();
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            String alias = parts.length > 1 ? parts[1].trim() : parts[0];
            columns.add(new String[]{parts[0], alias});
            type.addProperty(new DynamicProperty(alias, "query", null, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (DynamicObject row : Store.query(entityName, filters)) {
            DynamicObject out = result.addNew();
            for (String[] column : columns) {
                List<Object> values = QFilter.valuesOf(row, column[0]);
                Object value = values.isEmpty() ? null : values.get(0);
                out.set(column[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return result;
    }
}
