// Stand-in for the Kingdee Cosmic platform: fixed filters and order of a list.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public ListFilterParameter() {
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters.addAll(qFilters);
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** Sets the list's one filter (in place of the ones it had). */
    public void setFilter(QFilter filter) {
        qFilters.clear();
        qFilters.add(filter);
    }

    public String getOrderBy() {
        return orderBy;
    }
}
