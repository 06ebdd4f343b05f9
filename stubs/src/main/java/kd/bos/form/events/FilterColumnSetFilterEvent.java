// Stand-in for the Kingdee Cosmic platform: a common filter column loads its items; the other columns' values are known.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class FilterColumnSetFilterEvent extends SetFilterEvent {
    private final Map<String, List<Object>> commonFilterValues;

    public FilterColumnSetFilterEvent(String fieldName, Map<String, List<Object>> commonFilterValues) {
        super(fieldName);
        this.commonFilterValues = commonFilterValues;
    }

    public List<Object> getCommonFilterValue(String fieldName) {
        return commonFilterValues.get(fieldName);
    }
}
