// Stand-in for the Kingdee Cosmic platform: a text field in designer metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class TextField extends EntityItem<String> {
    public TextField() {
        setFieldType("text");
    }
}
