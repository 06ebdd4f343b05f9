// Stand-in for the Kingdee Cosmic platform: a text field in designer metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class TextField extends EntityItem<String> {
    private int maxLength;

    public TextField() {
        setFieldType("text");
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
