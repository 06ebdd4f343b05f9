// Stand-in for the Kingdee Cosmic platform: a decimal field's property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    public DecimalProp(String name) {
        super(name, "decimal", null, null);
    }
}
