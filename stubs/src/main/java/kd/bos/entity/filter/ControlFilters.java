// Stand-in for the Kingdee Cosmic platform: the values chosen in a list's filter container, by field.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<Object>> filters = new HashMap<>();

    public void setFilter(String fieldName, List<Object> values) {
        filters.put(fieldName, new ArrayList<>(values));
    }

    /** The values of a field; none chosen gives an empty list. */
    public List<Object> getFilter(String fieldName) {
        return filters.getOrDefault(fieldName, new ArrayList<>());
    }
}
