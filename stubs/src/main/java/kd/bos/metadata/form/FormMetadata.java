// Stand-in for the Kingdee Cosmic platform: the designer metadata of a form; its entity has the same number here.
package kd.bos.metadata.form;

public class FormMetadata {
    private final String entityId;

    public FormMetadata(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
