// Stand-in for the Kingdee Cosmic platform: a list's filter container is set up.
package kd.bos.form.events;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(FilterContainerInitEvent event) {
        this.event = event;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }

    /** The column of a field, or null. */
    public FilterColumn getFilterColumn(String fieldName) {
        return event.getCommonFilterColumns().stream().filter(c -> c.getFieldName().equals(fieldName)).findFirst().orElse(null);
    }
}
