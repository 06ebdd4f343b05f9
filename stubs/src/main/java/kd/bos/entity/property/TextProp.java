// Stand-in for the Kingdee Cosmic platform: a text field's property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {
    public TextProp() {
        this(null);
    }

    public TextProp(String name) {
        super(name, "text", null, null);
    }
}
