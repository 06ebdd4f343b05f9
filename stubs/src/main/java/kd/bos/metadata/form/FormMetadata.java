// Stand-in for the Kingdee Cosmic platform: the designer metadata of a form; its entity has the same number here.
package kd.bos.metadata.form;

public class FormMetadata {
    private final String entityId;
    private final BasedataFormAp rootAp = new BasedataFormAp();

    public FormMetadata(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public BasedataFormAp getRootAp() {
        return rootAp;
    }
}
