// Stand-in for the Kingdee Cosmic platform: a basedata field in designer metadata.
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.RefProp;
import kd.bos.metadata.entity.EntityItem;

public class BasedataField extends EntityItem<Object> {
    private String baseEntityId;
    private String displayProp;
    private final List<RefProp> refProps = new ArrayList<>();

    public List<RefProp> getRefProps() {
        return refProps;
    }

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
