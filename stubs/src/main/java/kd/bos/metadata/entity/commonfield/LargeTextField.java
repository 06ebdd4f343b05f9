// Stand-in for the Kingdee Cosmic platform: a large text field in designer metadata; it is kept with a companion "<key>_tag" text.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class LargeTextField extends EntityItem<String> {
    public LargeTextField() {
        setFieldType("largetext");
    }
}
