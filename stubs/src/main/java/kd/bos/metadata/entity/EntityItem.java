// Stand-in for the Kingdee Cosmic platform: a field of an entity in designer metadata; its type as in metadata/<number>.json.
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractElement;

public class EntityItem<T> extends AbstractElement {
    private String fieldType;

    /** The field's type as the metadata JSON writes it: "text", "decimal", "basedata:bd_material". */
    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }
}
