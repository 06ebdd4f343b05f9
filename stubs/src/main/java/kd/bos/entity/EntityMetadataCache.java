// Stand-in for the Kingdee Cosmic platform: entity types read from metadata/<number>.json.
package kd.bos.entity;

import kd.bos.host.Meta;

public class EntityMetadataCache {
    /** Metadata ids are the entity numbers here. */
    public static MainEntityType getDataEntityTypeById(String id) {
        return getDataEntityType(id);
    }

    public static MainEntityType getDataEntityType(String number) {
        return Meta.get(number).getEntityType();
    }
}
