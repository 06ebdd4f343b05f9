// Stand-in for the Kingdee Cosmic platform: the user changed a common filter and searches.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs {
    private final Map<String, List<Object>> currentCommonFilter;
    private final Map<String, Object> filterValues;

    public FilterContainerSearchClickArgs(Map<String, List<Object>> currentCommonFilter, Map<String, Object> filterValues) {
        this.currentCommonFilter = currentCommonFilter;
        this.filterValues = filterValues;
    }

    /** The column just changed: "FieldName" and "Value" lists. */
    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    /** "customfilter": every common column with a value, as "FieldName" and "Value" lists. */
    public Map<String, Object> getFilterValues() {
        return filterValues;
    }
}
