// Stand-in for the Kingdee Cosmic platform: the in-memory database, one table per entity.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

/**
 * Keeps each entity's rows in memory as maps keyed by primary key, one table per lower-cased
 * entity name, and synchronizes the public methods that touch the tables. toRaw turns values into
 * a row that holds ids for basedata, id lists for mulbasedata and row lists for entries, and draws
 * an id from a counter when the given id is missing, empty or zero. fromRaw rebuilds objects from
 * a row and loads referenced rows up to three levels deep. save and delete mark an entity for
 * changed(), while snapshot and restore swap whole tables.
 */
public final class Store {
    private static final int DEPTH = 3;
    private static final Map<String, Map<Object, Map<String, Object>>> TABLES = new HashMap<>();
    private static final Set<String> CHANGED = new LinkedHashSet<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(1_000_000L);
    /** The properties of each object loaded with only some of them. */
    private static final Map<DynamicObject, Set<String>> LOADED_WITH = new WeakHashMap<>();

    private Store() {
    }

    public static long genId() {
        return SEQUENCE.incrementAndGet();
    }

    /** Empties every table. */
    public static synchronized void reset() {
        TABLES.clear();
        CHANGED.clear();
    }

    /** A copy of every table; a saved row is a new map, never changed in place, so the rows are shared. */
    public static synchronized Map<String, Map<Object, Map<String, Object>>> snapshot() {
        Map<String, Map<Object, Map<String, Object>>> copy = new HashMap<>();
        TABLES.forEach((entity, rows) -> copy.put(entity, new LinkedHashMap<>(rows)));
        return copy;
    }

    /** Puts every table back as a snapshot holds it (a rolled-back transaction). */
    public static synchronized void restore(Map<String, Map<Object, Map<String, Object>>> snapshot) {
        TABLES.clear();
        TABLES.putAll(snapshot);
    }

    private static Map<Object, Map<String, Object>> table(String entity) {
        return TABLES.computeIfAbsent(entity.toLowerCase(Locale.ROOT), k -> new LinkedHashMap<>());
    }

    /** Adds a row given as plain values (ids for basedata, lists of rows for entries). */
    public static synchronized void insert(String entity, Map<String, Object> values) {
        DynamicObjectType type = Meta.get(entity).getEntityType();
        Map<String, Object> raw = toRaw(type, values);
        table(entity).put(raw.get("id"), raw);
    }

    public static synchronized void save(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        Map<String, Object> values = new HashMap<>();
        for (DynamicProperty p : type.getPropertyList()) {
            values.put(p.getName(), obj.get(p.getName()));
        }
        Map<String, Object> given = toRaw(type, values);
        Set<String> loaded = LOADED_WITH.get(obj);
        Map<String, Object> stored = table(type.getName()).get(given.get("id"));
        Map<String, Object> raw = loaded == null || stored == null ? given : new LinkedHashMap<>(stored);
        if (raw != given) {
            // an object loaded with some properties writes only those, and the row keeps the rest
            loaded.stream().filter(given::containsKey).forEach(p -> raw.put(p, given.get(p)));
        }
        if (Long.valueOf(0L).equals(raw.get("masterid"))) {
            // saved base data is its own master, as on the platform
            raw.put("masterid", raw.get("id"));
            obj.set("masterid", raw.get("id"));
        }
        obj.set("id", raw.get("id"));
        copyIds(obj, raw);
        table(type.getName()).put(raw.get("id"), raw);
        CHANGED.add(type.getName().toLowerCase(Locale.ROOT));
    }

    /** Marks an object that holds only the id and these properties, as loaded. */
    public static synchronized void loadedWith(DynamicObject obj, Set<String> properties) {
        LOADED_WITH.put(obj, properties);
    }

    @SuppressWarnings("unchecked")
    private static void copyIds(DynamicObject obj, Map<String, Object> raw) {
        for (DynamicProperty p : obj.getDataEntityType().getPropertyList()) {
            if ("entry".equals(p.getType())) {
                List<Map<String, Object>> rows = (List<Map<String, Object>>) raw.get(p.getName().toLowerCase(Locale.ROOT));
                DynamicObjectCollection entry = obj.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < entry.size(); i++) {
                    entry.get(i).set("id", rows.get(i).get("id"));
                    entry.get(i).set("seq", i + 1);
                }
            }
        }
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        return load(entity, pk, DEPTH);
    }

    private static DynamicObject load(String entity, Object pk, int depth) {
        if (pk == null || !Meta.exists(entity)) {
            return null;
        }
        Map<String, Object> raw = table(entity).get(pkOf(pk));
        if (raw == null) {
            return null;
        }
        return fromRaw(Meta.get(entity).getEntityType(), raw, depth, false);
    }

    /** The rows of an entity that pass every filter, in the order they were added. */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        DynamicObjectType type = Meta.get(entity).getEntityType();
        for (Map<String, Object> raw : table(entity).values()) {
            // a reference to a deleted row still holds its id, as a foreign key column does
            if (QFilter.testAll(filters, fromRaw(type, raw, DEPTH, true))) {
                rows.add(fromRaw(type, raw, DEPTH, false));
            }
        }
        return rows;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> rows = query(entity, filters);
        for (DynamicObject row : rows) {
            table(entity).remove(pkOf(row.getPkValue()));
        }
        if (!rows.isEmpty()) {
            CHANGED.add(entity.toLowerCase(Locale.ROOT));
        }
        return rows.size();
    }

    /** Whether a row of any table refers to this one through a basedata or mulbasedata field. */
    public static synchronized boolean isReferenced(String entity, Object pk) {
        Object key = pkOf(pk);
        for (Map.Entry<String, Map<Object, Map<String, Object>>> table : TABLES.entrySet()) {
            if (!Meta.exists(table.getKey())) {
                // the rows of a dropped table refer to nothing
                continue;
            }
            DynamicObjectType type = Meta.get(table.getKey()).getEntityType();
            for (Map<String, Object> raw : table.getValue().values()) {
                if (refers(type, raw, entity, key)) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static boolean refers(DynamicObjectType type, Map<String, Object> raw, String entity, Object key) {
        for (DynamicProperty p : type.getPropertyList()) {
            Object value = raw.get(p.getName().toLowerCase(Locale.ROOT));
            if (value == null) {
                continue;
            }
            if ("entry".equals(p.getType())) {
                for (Map<String, Object> row : (List<Map<String, Object>>) value) {
                    if (refers(p.getItemType(), row, entity, key)) {
                        return true;
                    }
                }
            } else if (entity.equalsIgnoreCase(p.getRefEntity())
                    && ("basedata".equals(p.getType()) ? key.equals(value) : ((List<?>) value).contains(key))) {
                return true;
            }
        }
        return false;
    }

    /** The entities changed since the last reset, and their rows as stored. */
    public static synchronized Map<String, Collection<Map<String, Object>>> changed() {
        Map<String, Collection<Map<String, Object>>> result = new LinkedHashMap<>();
        for (String entity : CHANGED) {
            result.put(entity, table(entity).values());
        }
        return result;
    }

    public static synchronized Collection<Map<String, Object>> rows(String entity) {
        return table(entity).values();
    }

    private static DynamicObject fromRaw(DynamicObjectType type, Map<String, Object> raw, int depth, boolean dangling) {
        DynamicObject obj = new DynamicObject(type);
        for (DynamicProperty p : type.getPropertyList()) {
            String key = p.getName().toLowerCase(Locale.ROOT);
            if (!raw.containsKey(key)) {
                continue;
            }
            Object value = raw.get(key);
            switch (p.getType()) {
                case "basedata":
                    obj.set(p.getName(), reference(p.getRefEntity(), value, depth, dangling));
                    break;
                case "itemclass":
                    // the entity of an item-class field is named by its type field
                    Object refEntity = raw.get(p.getRefEntity().toLowerCase(Locale.ROOT));
                    obj.set(p.getName(), refEntity == null || "".equals(refEntity) ? null : reference(refEntity.toString(), value, depth, dangling));
                    break;
                case "mulbasedata":
                case "entry":
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                    for (Object item : (List<?>) value) {
                        if ("entry".equals(p.getType())) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> rowRaw = (Map<String, Object>) item;
                            rows.add(fromRaw(p.getItemType(), rowRaw, depth, dangling));
                        } else {
                            rows.addNew().set("fbasedataid", reference(p.getItemType().getProperty("fbasedataid").getRefEntity(), item, depth, dangling));
                        }
                    }
                    break;
                default:
                    obj.set(p.getName(), "mltext".equals(p.getType()) ? convert(p, value) : value);
            }
        }
        return obj;
    }

    private static DynamicObject reference(String entity, Object id, int depth, boolean dangling) {
        if (id == null) {
            return null;
        }
        DynamicObject ref = depth <= 0 ? null : load(entity, id, depth - 1);
        if (ref == null && (depth <= 0 || dangling)) {
            ref = new DynamicObject(Meta.get(entity).getEntityType());
            ref.set("id", id);
        }
        return ref;
    }

    private static Map<String, Object> toRaw(DynamicObjectType type, Map<String, Object> values) {
        Map<String, Object> lower = new HashMap<>();
        values.forEach((k, v) -> lower.put(k.toLowerCase(Locale.ROOT), v));
        Map<String, Object> raw = new LinkedHashMap<>();
        for (DynamicProperty p : type.getPropertyList()) {
            String key = p.getName().toLowerCase(Locale.ROOT);
            Object value = lower.get(key);
            if ("entry".equals(p.getType())) {
                List<Map<String, Object>> rows = new ArrayList<>();
                int seq = 1;
                for (Object row : value == null ? new ArrayList<>() : (Collection<?>) value) {
                    Map<String, Object> rowValues = new HashMap<>();
                    if (row instanceof DynamicObject) {
                        for (DynamicProperty rp : p.getItemType().getPropertyList()) {
                            rowValues.put(rp.getName(), ((DynamicObject) row).get(rp.getName()));
                        }
                    } else {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> given = (Map<String, Object>) row;
                        rowValues.putAll(given);
                    }
                    rowValues.put("seq", seq++);
                    rows.add(toRaw(p.getItemType(), rowValues));
                }
                raw.put(key, rows);
            } else if ("id".equals(key)) {
                Object id = value == null || "".equals(value) ? 0L : pkOf(value);
                raw.put(key, Long.valueOf(0L).equals(id) ? genId() : id);
            } else if (lower.containsKey(key)) {
                raw.put(key, toStored(p, value));
            }
        }
        return raw;
    }

    /** A value as the table keeps it: ids for basedata, lists of ids for mulbasedata. */
    private static Object toStored(DynamicProperty p, Object value) {
        if ("mulbasedata".equals(p.getType())) {
            List<Object> ids = new ArrayList<>();
            if (value != null) {
                for (Object item : (Collection<?>) value) {
                    Object id = item instanceof DynamicObject ? ((DynamicObject) item).get("fbasedataid") : item;
                    ids.add(pkOf(id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id));
                }
            }
            return ids;
        }
        if ("mltext".equals(p.getType())) {
            return value == null ? "" : value.toString();
        }
        if ("basedata".equals(p.getType()) || "itemclass".equals(p.getType())) {
            Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            Object key = id == null ? null : pkOf(id);
            return key == null || "".equals(key) || Long.valueOf(0L).equals(key) ? null : key;
        }
        return convert(p, value);
    }

    /** Converts a plain value (from a script, a test or the user) to the property's type. */
    public static Object convert(DynamicProperty p, Object value) {
        switch (p.getType()) {
            case "text":
            case "combo":
                return value == null ? "" : value.toString();
            case "mltext":
                return value instanceof OrmLocaleValue ? value : new OrmLocaleValue(value == null ? "" : value.toString());
            case "integer":
                return value == null || "".equals(value) ? 0 : Integer.valueOf(value.toString());
            case "long":
                return value == null || "".equals(value) ? 0L : toLong(value);
            case "decimal":
                return value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
            case "checkbox":
                return value instanceof Boolean ? value : value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
            case "date":
            case "datetime":
                return toDate(value);
            default:
                return value;
        }
    }

    private static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String s = value.toString();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    /** A primary key as the tables keep it: a number as a long, any other text as it is. */
    public static Object pkOf(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String s = pk.toString().trim();
        return s.matches("-?\\d{1,18}") ? (Object) Long.parseLong(s) : s;
    }

    public static long toLong(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }
}
