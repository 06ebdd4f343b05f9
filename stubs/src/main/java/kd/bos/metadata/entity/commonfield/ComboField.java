// Stand-in for the Kingdee Cosmic platform: a combo field in designer metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class ComboField extends EntityItem<String> {
    public ComboField() {
        setFieldType("combo");
    }
}
