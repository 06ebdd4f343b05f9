// Stand-in for the Kingdee Cosmic platform: the designer metadata of an entity, its fields as items.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class EntityMetadata {
    private String key;
    private LocaleString name;
    private final List<EntityItem<?>> items = new ArrayList<>();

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
