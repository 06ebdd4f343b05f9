// Stand-in for the Kingdee Cosmic platform: loads data entities (whole, or only the selected properties) from the in-memory store.
package kd.bos.servicehelper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject row : Store.query(entityName, filters)) {
            result.put(row.getPkValue(), row);
        }
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return loadFromCache(entityName, new QFilter("id", "in", pks).toArray());
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.load(entityName, pk);
    }

    /** The first row that passes the filters, or null (the selected properties are all loaded here). */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = Store.query(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The rows that pass the filters, by primary key, holding only the id and the selected properties. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> rows = loadFromCache(entityName, filters);
        rows.replaceAll((pk, row) -> selected(row, selectProperties));
        return rows;
    }

    /**
     * A copy of a row with its id and the selected properties (a path keeps its first property); the others are
     * left empty, and saving the copy writes only the selected ones.
     */
    private static DynamicObject selected(DynamicObject row, String selectProperties) {
        DynamicObject result = new DynamicObject(row.getDynamicObjectType());
        result.set("id", row.getPkValue());
        Set<String> properties = new HashSet<>();
        for (String name : selectProperties.split(",")) {
            String property = name.trim().split("\\.")[0].toLowerCase(Locale.ROOT);
            result.set(property, row.get(property));
            properties.add(property);
        }
        Store.loadedWith(result, properties);
        return result;
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingleFromCache(entityName, null, filters);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingleFromCache(entityName, null, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingleFromCache(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        // orderBy is ignored in this stub, unlike Cosmic, which returns the rows in that order.
        return loadFromCache(entityName, selectProperties, filters);
    }

    /**
     * This overload and the next one ignore selectProperties and load the whole row, unlike
     * Cosmic, which loads only the selected properties.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return Store.load(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return Store.load(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.load(entityName, pk);
    }
}
