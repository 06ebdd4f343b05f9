// Stand-in for the Kingdee Cosmic platform: reads and writes entity metadata (metadata/<number>.json, and entities saved at run time).
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.host.Meta;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    // designer metadata saved at run time, by entity number
    private static final Map<String, Object[]> SAVED = new ConcurrentHashMap<>();

    public static boolean checkNumber(String number) {
        return Meta.exists(number);
    }

    /** Metadata ids are the entity numbers here. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /** A form's or entity's metadata: as saved, or read from the entity's fields. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        Object[] saved = SAVED.get(id);
        if (saved != null && Meta.exists(id)) {
            return category == MetaCategory.Form ? saved[1] : saved[0];
        }
        if (category == MetaCategory.Form) {
            return new FormMetadata(id);
        }
        Meta meta = Meta.get(id);
        EntityMetadata entityMeta = new EntityMetadata();
        entityMeta.setKey(meta.getNumber());
        entityMeta.setName(new LocaleString(meta.getName()));
        for (DynamicProperty property : meta.getEntityType().getPropertyList()) {
            if (!"id".equals(property.getName()) && !property.isCollection()) {
                EntityItem<Object> item = "basedata".equals(property.getType()) ? new BasedataField() : new EntityItem<>();
                item.setKey(property.getName());
                item.setName(property.getDisplayName());
                item.setFieldType(property.getType() + (property.getRefEntity() == null ? "" : ":" + property.getRefEntity()));
                entityMeta.getItems().add(item);
            }
        }
        return entityMeta;
    }

    public static void save(EntityMetadata entityMeta) {
        save(entityMeta, new FormMetadata(entityMeta.getKey()));
    }

    /** Saves an entity and its form: the entity is registered with these fields and plug-ins. */
    public static void save(EntityMetadata entityMeta, FormMetadata formMeta) {
        JSONObject fields = new JSONObject(true);
        for (EntityItem<?> item : entityMeta.getItems()) {
            JSONObject field = new JSONObject();
            String[] spec = item.getFieldType().split(":", 2);
            field.put("type", spec[0]);
            if (spec.length > 1) {
                field.put("ref", spec[1]);
            }
            field.put("name", String.valueOf(item.getName()));
            if (item.getDefValue() != null) {
                field.put("default", item.getDefValue());
            }
            fields.put(item.getKey(), field);
            if (item instanceof ComboField) {
                JSONArray items = new JSONArray();
                for (ComboItem comboItem : ((ComboField) item).getItems()) {
                    JSONObject value = new JSONObject();
                    value.put("value", comboItem.getValue());
                    value.put("name", String.valueOf(comboItem.getCaption()));
                    items.add(value);
                }
                field.put("items", items);
            }
            if ("largetext".equals(spec[0])) {
                // a large text is kept as a short text and its full text "<key>_tag"
                field.put("type", "text");
                JSONObject tag = new JSONObject();
                tag.put("type", "text");
                tag.put("name", field.getString("name"));
                fields.put(item.getKey() + "_tag", tag);
            }
        }
        JSONArray plugins = new JSONArray();
        JSONArray importPlugins = new JSONArray();
        for (Plugin plugin : formMeta.getRootAp().getPlugins()) {
            boolean batchImport;
            try {
                batchImport = BatchImportPlugin.class.isAssignableFrom(Class.forName(plugin.getClassName()));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            (batchImport ? importPlugins : plugins).add(plugin.getClassName());
        }
        JSONObject json = new JSONObject(true);
        json.put("number", entityMeta.getKey());
        json.put("name", String.valueOf(entityMeta.getName()));
        json.put("type", "bill");
        json.put("app", entityMeta.getBizappId());
        json.put("plugins", plugins);
        json.put("importPlugins", importPlugins);
        json.put("custom", new JSONObject(entityMeta.getRootEntity().getCustomProperties()));
        json.put("fields", fields);
        Meta.register(json);
        SAVED.put(entityMeta.getKey(), new Object[]{entityMeta, formMeta});
    }

    /** Deletes an entity's metadata. */
    public static void delete(String id) {
        SAVED.remove(id);
        Meta.unregister(id);
    }
}
