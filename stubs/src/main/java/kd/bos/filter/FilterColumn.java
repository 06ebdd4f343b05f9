// Stand-in for the Kingdee Cosmic platform: a column of a list's filter container.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.ComboItem;

public class FilterColumn extends Control {
    private final String fieldName;
    private final List<Object> defaultValues = new ArrayList<>();
    private List<ComboItem> comboItems = new ArrayList<>();

    public FilterColumn(String fieldName) {
        super(fieldName);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValue(String value) {
        defaultValues.clear();
        if (value != null) {
            defaultValues.add(value);
        }
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
