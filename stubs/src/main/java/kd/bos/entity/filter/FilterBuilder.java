// Stand-in for the Kingdee Cosmic platform: builds a QFilter and its text from the rows of a filter grid over an entity.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final DynamicObjectType entityType;
    private final FilterCondition condition;
    private final FilterObject filterObject = new FilterObject();
    private QFilter qFilter;

    public FilterBuilder(DynamicObjectType entityType, FilterCondition condition) {
        this(entityType, condition, false);
    }

    public FilterBuilder(DynamicObjectType entityType, FilterCondition condition, IDataModel model) {
        this(entityType, condition, false);
    }

    public FilterBuilder(DynamicObjectType entityType, FilterCondition condition, boolean analyse) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }

    /** Rows join with AND, each by its compare type; a field the entity lacks is refused. */
    public void buildFilter(boolean ignoreNullValue) {
        qFilter = null;
        StringBuilder text = new StringBuilder();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            DynamicProperty property = property(row.getFieldName());
            String caption = property.getDisplayName().toString();
            filterObject.getAllFilterFields().put(row.getFieldName(), new FilterField(property, caption));
            List<Object> values = new ArrayList<>();
            row.getValue().forEach(v -> values.add(v.getValue()));
            if (ignoreNullValue && values.isEmpty()) {
                continue;
            }
            CompareTypeEnum type = CompareTypeEnum.getById(row.getCompareType());
            String operator = type == null ? (values.size() == 1 ? "=" : "in") : type.getOperator();
            Object value = operator.contains("in") ? values : values.isEmpty() ? null : values.get(0);
            QFilter filter = new QFilter(row.getFieldName(), operator, value);
            qFilter = qFilter == null ? filter : qFilter.and(filter);
            text.append(text.length() == 0 ? "" : " 并且 ").append(caption).append(' ')
                    .append(type == null ? operator : type.getCaption()).append(value == null ? "" : " " + value);
        }
        filterObject.setFilter(text.toString());
    }

    private DynamicProperty property(String fieldName) {
        DynamicObjectType type = entityType;
        DynamicProperty property = null;
        for (String part : fieldName.split("\\.")) {
            property = type == null ? null : type.getProperty(part);
            if (property == null) {
                throw new KDBizException("no field " + fieldName + " in " + entityType.getName());
            }
            type = "basedata".equals(property.getType()) ? EntityMetadataCache.getDataEntityType(property.getRefEntity()) : null;
        }
        return property;
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
