// Stand-in for the Kingdee Cosmic platform: what a property tree includes.
package kd.bos.metadata.treebuilder;

/**
 * A plain holder of settings read by FormTreeBuilder. Every flag defaults to false, so by default
 * the tree leaves out primary keys and entry collections.
 */
public class PropTreeBuildOption {
    private String currentEntity;
    private boolean includeChildEntity;
    private boolean includeBDPropPK;
    private boolean includePKField;
    private boolean includeEntryEntityAsKeyPrefix;

    public String getCurrentEntity() {
        return currentEntity;
    }

    public void setCurrentEntity(String currentEntity) {
        this.currentEntity = currentEntity;
    }

    public boolean isIncludeChildEntity() {
        return includeChildEntity;
    }

    public void setIncludeChildEntity(boolean includeChildEntity) {
        this.includeChildEntity = includeChildEntity;
    }

    public boolean isIncludeBDPropPK() {
        return includeBDPropPK;
    }

    public void setIncludeBDPropPK(boolean includeBDPropPK) {
        this.includeBDPropPK = includeBDPropPK;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isIncludeEntryEntityAsKeyPrefix() {
        return includeEntryEntityAsKeyPrefix;
    }

    public void setIncludeEntryEntityAsKeyPrefix(boolean includeEntryEntityAsKeyPrefix) {
        this.includeEntryEntityAsKeyPrefix = includeEntryEntityAsKeyPrefix;
    }
}
