// Stand-in for the Kingdee Cosmic platform: reads and writes entity metadata (metadata/<number>.json, and entities registered at run time).
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Meta;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    public static boolean checkNumber(String number) {
        return Meta.exists(number);
    }

    /** Metadata ids are the entity numbers here. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /** A form's metadata, or the entity's head fields as designer items. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (category == MetaCategory.Form) {
            return new FormMetadata(id);
        }
        Meta meta = Meta.get(id);
        EntityMetadata entityMeta = new EntityMetadata();
        entityMeta.setKey(meta.getNumber());
        entityMeta.setName(new LocaleString(meta.getName()));
        for (DynamicProperty property : meta.getEntityType().getPropertyList()) {
            if (!"id".equals(property.getName()) && !property.isCollection()) {
                EntityItem<Object> item = new EntityItem<>();
                item.setKey(property.getName());
                item.setName(property.getDisplayName());
                item.setFieldType(property.getType() + (property.getRefEntity() == null ? "" : ":" + property.getRefEntity()));
                entityMeta.getItems().add(item);
            }
        }
        return entityMeta;
    }

    /** Saves an entity's designer metadata: the entity is registered with exactly these fields. */
    public static void save(EntityMetadata entityMeta) {
        JSONObject fields = new JSONObject(true);
        for (EntityItem<?> item : entityMeta.getItems()) {
            fields.put(item.getKey(), item.getFieldType() + "|" + item.getName());
        }
        JSONObject json = new JSONObject(true);
        json.put("number", entityMeta.getKey());
        json.put("name", String.valueOf(entityMeta.getName()));
        json.put("type", "bill");
        json.put("fields", fields);
        Meta.register(json);
    }
}
