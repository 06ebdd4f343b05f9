// Stand-in for the Kingdee Cosmic platform: form and entity metadata read from metadata/<number>.json.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.ItemClassTypeProp;

/**
 * Builds form and entity metadata from JSON. The constructor turns "fields" and each "entries"
 * block into a MainEntityType, or a BasedataEntityType when "type" is "base", with an id property,
 * and gives every entry row type id and seq. A field is a JSON object or a string
 * "type[:ref][|name]", which parse splits into the same keys. get reads metadata/<number>.json
 * from the classpath once and caches it. register replaces a cached entry, and unregister stores a
 * DELETED marker, after which get throws and exists returns false.
 */
public class Meta {
    private static final Map<String, Meta> CACHE = new ConcurrentHashMap<>();
    private static final Meta DELETED = new Meta(JSON.parseObject("{\"number\": \"deleted\"}"));

    private final JSONObject json;
    private final MainEntityType entityType;

    public Meta(JSONObject json) {
        this.json = json;
        this.entityType = "base".equals(json.getString("type")) ? new BasedataEntityType(getNumber()) : new MainEntityType(getNumber());
        entityType.setDisplayName(new LocaleString(getName()));
        entityType.addProperty(new DynamicProperty("id", "text".equals(json.getString("pk")) ? "text" : "long", null, null));
        addFields(entityType, json.getJSONObject("fields"));
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                DynamicObjectType rowType = new DynamicObjectType(entry);
                rowType.addProperty(new DynamicProperty("id", "long", null, null));
                rowType.addProperty(new DynamicProperty("seq", "integer", null, null));
                addFields(rowType, entries.getJSONObject(entry).getJSONObject("fields"));
                entityType.addProperty(new EntryProp(entry, rowType));
            }
        }
    }

    /** A field: "type[:ref][|display name]", or {"type", "ref", "name", "items": [{"value", "name"}]}. */
    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String field : fields.keySet()) {
            Object spec = fields.get(field);
            JSONObject def = spec instanceof JSONObject ? (JSONObject) spec : parse(spec.toString());
            String fieldType = def.getString("type");
            String ref = def.getString("ref");
            DynamicProperty property;
            if ("basedata".equals(fieldType)) {
                property = new BasedataProp(field, ref);
            } else if ("text".equals(fieldType)) {
                property = new TextProp(field);
            } else if ("combo".equals(fieldType) || "mulcombo".equals(fieldType)) {
                ComboProp combo = new ComboProp(field, fieldType);
                combo.setComboItems(items(def));
                property = combo;
            } else if ("date".equals(fieldType)) {
                property = new DateProp(field);
            } else if ("datetime".equals(fieldType)) {
                property = new DateTimeProp(field, fieldType);
            } else if ("decimal".equals(fieldType)) {
                property = new DecimalProp(field);
            } else if ("integer".equals(fieldType)) {
                property = new IntegerProp(field);
            } else if ("flex".equals(fieldType)) {
                property = new FlexProp(field, ref);
            } else if ("group".equals(fieldType)) {
                property = new GroupProp(field, ref);
            } else if ("itemclasstype".equals(fieldType)) {
                property = new ItemClassTypeProp(field, items(def));
            } else if ("mulbasedata".equals(fieldType)) {
                DynamicObjectType itemType = new DynamicObjectType(field);
                itemType.addProperty(new DynamicProperty("pkid", "long", null, null));
                itemType.addProperty(new BasedataProp("fbasedataid", ref));
                property = new MulBasedataProp(field, ref, itemType);
            } else {
                property = new DynamicProperty(field, fieldType, ref, null);
            }
            if (def.containsKey("name")) {
                property.setDisplayName(new LocaleString(def.getString("name")));
            }
            if (def.containsKey("default")) {
                property.setDefaultValue(def.get("default"));
            }
            type.addProperty(property);
        }
    }

    private static List<ValueMapItem> items(JSONObject def) {
        List<ValueMapItem> items = new ArrayList<>();
        JSONArray list = def.getJSONArray("items");
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject item = list.getJSONObject(i);
            items.add(new ValueMapItem(null, item.getString("value"), new LocaleString(item.getString("name"))));
        }
        return items;
    }

    private static JSONObject parse(String spec) {
        JSONObject def = new JSONObject();
        String[] named = spec.split("\\|", 2);
        String[] typed = named[0].split(":", 2);
        def.put("type", typed[0]);
        if (typed.length > 1) {
            def.put("ref", typed[1]);
        }
        if (named.length > 1) {
            def.put("name", named[1]);
        }
        return def;
    }

    /** The metadata of a form or entity: from the classpath, or registered at run time. */
    public static Meta get(String number) {
        Meta meta = CACHE.computeIfAbsent(number, Meta::read);
        if (meta == DELETED) {
            throw new IllegalArgumentException("no metadata for " + number);
        }
        return meta;
    }

    /** Registers an entity created at run time. */
    public static void register(JSONObject json) {
        CACHE.put(json.getString("number"), new Meta(json));
    }

    public static void unregister(String number) {
        CACHE.put(number, DELETED);
    }

    public static boolean exists(String number) {
        Meta meta = CACHE.get(number);
        return meta != null ? meta != DELETED : Meta.class.getClassLoader().getResource(path(number)) != null;
    }

    private static String path(String number) {
        return "metadata/" + number + ".json";
    }

    private static Meta read(String number) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream(path(number))) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for " + number);
            }
            return new Meta(JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getNumber() {
        return json.getString("number");
    }

    public String getName() {
        return json.getString("name");
    }

    /** bill, base, dynamic or report. */
    public String getType() {
        return json.getString("type");
    }

    public String getString(String key) {
        return json.getString(key);
    }

    public JSONObject getJson() {
        return json;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public List<String> getList(String key) {
        return json.containsKey(key) ? json.getJSONArray(key).toJavaList(String.class) : Collections.emptyList();
    }

    /** The type of an operation, or null when the form has no such operation. */
    public String getOperationType(String key) {
        JSONObject operations = json.getJSONObject("operations");
        JSONObject operation = operations == null ? null : operations.getJSONObject(key);
        return operation == null ? null : operation.getString("type");
    }

    /** The class names of an operation's service plug-ins. */
    public List<String> getOperationPlugins(String key) {
        JSONObject operations = json.getJSONObject("operations");
        JSONObject operation = operations == null ? null : operations.getJSONObject(key);
        return operation == null || !operation.containsKey("plugins") ? Collections.emptyList()
                : operation.getJSONArray("plugins").toJavaList(String.class);
    }

    /** The kind of a control (button, tab, tree, toolbar, filtercontainer) or field type. */
    public String getControlType(String key) {
        JSONObject controls = json.getJSONObject("controls");
        if (controls != null && controls.containsKey(key)) {
            return controls.getString(key);
        }
        DynamicProperty property = findProperty(key);
        return property == null ? null : property.getType();
    }

    /** A field of the head or of an entry. */
    public DynamicProperty findProperty(String key) {
        return findProperty(entityType, key);
    }

    /** A field of the head or of an entry of a type. */
    public static DynamicProperty findProperty(DynamicObjectType entityType, String key) {
        DynamicProperty property = entityType.getProperty(key);
        if (property != null) {
            return property;
        }
        for (DynamicProperty p : entityType.getPropertyList()) {
            if ("entry".equals(p.getType()) && p.getItemType().getProperty(key) != null) {
                return p.getItemType().getProperty(key);
            }
        }
        return null;
    }

    public static List<Object> plugins(List<String> classNames) {
        List<Object> plugins = new ArrayList<>();
        for (String className : classNames) {
            try {
                plugins.add(Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
        return plugins;
    }
}
