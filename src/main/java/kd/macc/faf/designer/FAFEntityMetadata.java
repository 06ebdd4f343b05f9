/*
 * Resolves dotted property paths against an entity's metadata, following referenced basedata
 * entities one segment at a time. It returns the path together with the joined display names and a
 * numeric data-type code. The root entity type is looked up once in the constructor and reused for
 * every path.
 */
package kd.macc.faf.designer;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * 实体的属性信息：按属性路径（如 number、org.number）取属性的显示名称与数据类型
 */
public class FAFEntityMetadata {

    private final DynamicObjectType entityType;

    public FAFEntityMetadata(String entityNumber) {
        this.entityType = EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /**
     * 取引用属性
     * @param refProp 属性路径，基础资料的属性以“.”连接
     * @return 引用属性，路径无效时为null
     */
    public RefFieldProp getRefFieldProp(String refProp) {
        DynamicObjectType type = entityType;
        StringBuilder displayName = new StringBuilder();
        DynamicProperty property = null;
        for (String part : refProp.split("\\.")) {
            // A segment that follows a non-basedata property finds type null, so a path such as
            // "name.x", where name is text, returns null, as does any unknown segment.
            if (type == null || (property = type.getProperty(part)) == null) {
                return null;
            }
            displayName.append(displayName.length() == 0 ? "" : ".").append(property.getDisplayName());
            // Only basedata properties lead on to another entity; for "org.number" the first pass
            // moves to org's referenced entity and the second reads number from it.
            type = "basedata".equals(property.getType()) ? EntityMetadataCache.getDataEntityType(property.getRefEntity()) : null;
        }
        // The type code comes from the last segment's property only, so "org.number" is typed by
        // number, not by org.
        return new RefFieldProp(refProp, displayName.toString(), dataType(property.getType()));
    }

    // 维度属性的数据类型：1 基础资料，2 下拉，3 日期，4 数值，5 文本，6 布尔
    private static String dataType(String propertyType) {
        switch (propertyType) {
            case "basedata":
                return "1";
            case "combo":
                return "2";
            case "date":
            case "datetime":
                return "3";
            case "integer":
            case "long":
            case "decimal":
                return "4";
            case "checkbox":
                return "6";
            default:
                return "5";
        }
    }

    /**
     * 引用属性：标识、显示名称、数据类型
     */
    public static class RefFieldProp {
        private final String name;
        private final String displayName;
        private final String type;

        public RefFieldProp(String name, String displayName, String type) {
            this.name = name;
            this.displayName = displayName;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getType() {
            return type;
        }
    }
}
