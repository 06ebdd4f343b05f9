// Stand-in for the Kingdee Cosmic platform: an integer field's property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {
    public IntegerProp(String name) {
        super(name, "integer", null, null);
    }
}
