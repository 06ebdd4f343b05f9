// Stand-in for the Kingdee Cosmic platform: the designer metadata of an entity, its fields as items.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class EntityMetadata {
    private String key;
    private LocaleString name;
    private final List<EntityItem<?>> items = new ArrayList<>();
    private final RootEntity rootEntity = new RootEntity();
    private String bizappId;

    public String getId() {
        return key;
    }

    public RootEntity getRootEntity() {
        return rootEntity;
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    /** The main entity of the metadata, with its custom properties. */
    public static class RootEntity {
        private final Map<String, Object> customProperties = new HashMap<>();

        public Map<String, Object> getCustomProperties() {
            return customProperties;
        }
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
