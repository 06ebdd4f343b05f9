// Stand-in for the Kingdee Cosmic platform: a varchar field's property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class VarcharProp extends DynamicProperty implements PKFieldProp {
    public VarcharProp() {
        super(null, "text", null, null);
    }
}
