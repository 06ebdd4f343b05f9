// Stand-in for the Kingdee Cosmic platform: a list's filter container and its grids.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    private final List<Control> items = new ArrayList<>();

    public FilterContainer(String key) {
        super(key);
    }

    public List<Control> getItems() {
        return items;
    }
}
