// Stand-in for the Kingdee Cosmic platform: the filter columns of an entity: its head fields with their captions.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityTypeUtil {
    public List<Map<String, Object>> getFilterColumns(DynamicObjectType entityType) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (DynamicProperty property : entityType.getPropertyList()) {
            if (!property.isCollection() && !"id".equals(property.getName())) {
                Map<String, Object> column = new LinkedHashMap<>();
                column.put("fieldName", property.getName());
                column.put("fieldCaption", property.getDisplayName().toString());
                columns.add(column);
            }
        }
        return columns;
    }
}
