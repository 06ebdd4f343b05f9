// Stand-in for the Kingdee Cosmic platform: a basedata cell of an imported row, by its field.
package kd.bos.entity.datamodel;

public class BasedataItem {
    private final String fieldKey;

    public BasedataItem(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
