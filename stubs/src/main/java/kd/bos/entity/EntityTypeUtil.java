// Stand-in for the Kingdee Cosmic platform: the filter columns of an entity: its head fields with their captions.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.property.FlexProp;

public class EntityTypeUtil {
    public List<Map<String, Object>> getFilterColumns(DynamicObjectType entityType) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (DynamicProperty property : entityType.getPropertyList()) {
            if (property.isCollection() || "id".equals(property.getName())) {
                continue;
            }
            // a basedata field is filtered by its number and its name
            boolean basedata = "basedata".equals(property.getType()) && !(property instanceof FlexProp);
            for (String sub : basedata ? new String[]{".number", ".name"} : new String[]{""}) {
                Map<String, Object> column = new LinkedHashMap<>();
                column.put("fieldName", property.getName() + sub);
                column.put("fieldCaption", property.getDisplayName() + (sub.isEmpty() ? "" : ".") + (".number".equals(sub) ? "编码" : ".name".equals(sub) ? "名称" : ""));
                column.put("type", property.getType());
                List<CompareTypeDto> compareTypes = new ArrayList<>();
                for (CompareTypeEnum type : CompareTypeEnum.values()) {
                    compareTypes.add(new CompareTypeDto(type.getId(), type.getCaption()));
                }
                column.put("compareTypes", compareTypes);
                columns.add(column);
            }
        }
        return columns;
    }
}
