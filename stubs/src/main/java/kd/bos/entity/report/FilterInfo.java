// Stand-in for the Kingdee Cosmic platform: the filter values of a report query, by field.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterInfo implements Serializable {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private final Map<String, QFilter> commFilter = new HashMap<>();
    private final List<QFilter> headFilters = new ArrayList<>();

    /** The conditions set on the list's column headers. */
    public List<QFilter> getHeadFilters() {
        return headFilters;
    }

    /** The filter grids' conditions, by the entity each filters. */
    public Map<String, QFilter> getCommFilter() {
        return commFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public FilterItemInfo getFilterItem(String propName) {
        return filterItems.stream().filter(item -> item.getPropName().equalsIgnoreCase(propName)).findFirst().orElse(null);
    }

    public void addFilterItem(String propName, Object value) {
        addFilterItem(propName, value, "67");
    }

    public void addFilterItem(String propName, Object value, String compareType) {
        filterItems.removeIf(item -> item.getPropName().equalsIgnoreCase(propName));
        filterItems.add(new FilterItemInfo(propName, value, compareType));
    }
}
