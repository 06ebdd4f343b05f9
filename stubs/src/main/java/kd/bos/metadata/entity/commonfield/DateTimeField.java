// Stand-in for the Kingdee Cosmic platform: a date-time field in designer metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class DateTimeField extends EntityItem<Object> {
    public DateTimeField() {
        setFieldType("datetime");
    }
}
