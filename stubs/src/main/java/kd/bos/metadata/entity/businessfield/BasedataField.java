// Stand-in for the Kingdee Cosmic platform: a basedata field in designer metadata.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.EntityItem;

public class BasedataField extends EntityItem<Object> {
    private String baseEntityId;
    private String displayProp;

    public BasedataField() {
        setFieldType("basedata");
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
        setFieldType("basedata:" + baseEntityId);
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }
}
