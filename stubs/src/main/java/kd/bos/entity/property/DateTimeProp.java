// Stand-in for the Kingdee Cosmic platform: a date-time field's property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {
    public DateTimeProp(String name, String type) {
        super(name, type, null, null);
    }
}
