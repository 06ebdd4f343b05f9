// Stand-in for the Kingdee Cosmic platform: a multi-select basedata field's property; its rows hold fbasedataid.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    public MulBasedataProp(String name, String refEntity, DynamicObjectType itemType) {
        super(name, "mulbasedata", refEntity, itemType);
    }
}
