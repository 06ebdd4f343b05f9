// Stand-in for the Kingdee Cosmic platform: a built filter: its text and the fields its rows name.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.Map;

public class FilterObject {
    private final Map<String, FilterField> allFilterFields = new LinkedHashMap<>();
    private String filter = "";

    public Map<String, FilterField> getAllFilterFields() {
        return allFilterFields;
    }

    /** The filter as text, e.g. "金额 大于 100.00". */
    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
