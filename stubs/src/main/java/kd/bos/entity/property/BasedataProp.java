// Stand-in for the Kingdee Cosmic platform: a basedata field's property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public class BasedataProp extends DynamicProperty {
    private String refIdPropName;

    public BasedataProp() {
        this(null, null);
    }

    public BasedataProp(String name, String refEntity) {
        super(name, "basedata", refEntity, null);
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }

    public void setBaseEntityId(String baseEntityId) {
        setRefEntity(baseEntityId);
    }

    /** The referenced type is read from the metadata by the base entity id here. */
    public void setComplexType(MainEntityType complexType) {
    }

    /** The id property (name_id) is derived from the reference here. */
    public void setRefIdProp(IDataEntityProperty refIdProp) {
    }

    public String getRefIdPropName() {
        return refIdPropName;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }
}
