// Stand-in for the Kingdee Cosmic platform: a filter grid over an entity's fields; its rows are the user's conditions.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class FilterGrid extends Control {
    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private FilterCondition condition = new FilterCondition();
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();

    public FilterGrid(String key) {
        super(key);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** The grid offers the entity's fields as its columns; no entity clears it. */
    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        this.filterColumns = entityNumber == null ? new ArrayList<>()
                : new EntityTypeUtil().getFilterColumns(EntityMetadataCache.getDataEntityType(entityNumber));
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public void SetValue(FilterCondition condition) {
        this.condition = condition;
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** The user opens the F7 of a basedata field (a dotted path) of the grid's entity; the rows it offers. */
    public List<DynamicObject> f7(String fieldName) {
        DynamicProperty property = EntityMetadataCache.getDataEntityType(entityNumber).getProperty(fieldName.split("\\.")[0]);
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName, property.getRefEntity());
        f7Listeners.forEach(listener -> listener.beforeF7Select(event));
        List<DynamicObject> rows = Store.query(property.getRefEntity(), event.getCustomQFilters().toArray(new QFilter[0]));
        shown("F7 " + fieldName + " filters " + event.getCustomQFilters() + " offers " + Host.describe(rows));
        return rows;
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState(condition);
    }

    /** The state of the grid as the client reports it. */
    public static class FilterGridState {
        private final FilterCondition filterCondition;

        public FilterGridState(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
