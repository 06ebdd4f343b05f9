// Stand-in for the Kingdee Cosmic platform: builds a QFilter from the rows of a filter grid over an entity.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final DynamicObjectType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(DynamicObjectType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /** Rows join with AND; compare type 67 is "=", others take the row's values as "in". A field the entity lacks is refused. */
    public void buildFilter(boolean ignoreNullValue) {
        qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            String field = row.getFieldName();
            if (entityType.getProperty(field.split("\\.")[0]) == null) {
                throw new KDBizException("no field " + field + " in " + entityType.getName());
            }
            if (ignoreNullValue && row.getValue().isEmpty()) {
                continue;
            }
            QFilter filter = "67".equals(row.getCompareType()) && row.getValue().size() == 1
                    ? new QFilter(field, "=", row.getValue().get(0)) : new QFilter(field, "in", row.getValue());
            qFilter = qFilter == null ? filter : qFilter.and(filter);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
