// Stand-in for the Kingdee Cosmic platform: a long field's property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty implements PKFieldProp {
    public LongProp() {
        super(null, "long", null, null);
    }
}
