// Stand-in for the Kingdee Cosmic platform: a field a filter row names, with its property and caption.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FilterField {
    private final IDataEntityProperty fieldProp;
    private final String caption;

    public FilterField(IDataEntityProperty fieldProp, String caption) {
        this.fieldProp = fieldProp;
        this.caption = caption;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public String getCaption() {
        return caption;
    }
}
