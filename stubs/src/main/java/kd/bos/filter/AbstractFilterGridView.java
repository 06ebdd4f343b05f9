// Stand-in for the Kingdee Cosmic platform: a grid of filter columns inside the filter container.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public abstract class AbstractFilterGridView extends Control {
    private final List<FilterColumn> filterColumns = new ArrayList<>();

    protected AbstractFilterGridView(String key) {
        super(key);
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }
}
