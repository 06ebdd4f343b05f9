// Stand-in for the Kingdee Cosmic platform: a field of an entity in designer metadata; its type as in metadata/<number>.json.
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractElement;

public class EntityItem<T> extends AbstractElement {
    private String fieldType;
    private String id;
    private boolean mustInput;
    private EntityMetadata entityMetadata;
    private Object defValue;

    /** The value new rows start with. */
    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    /** The field's type as the metadata JSON writes it: "text", "decimal", "basedata:bd_material". */
    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }
}
