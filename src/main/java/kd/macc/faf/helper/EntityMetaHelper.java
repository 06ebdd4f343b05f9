package kd.macc.faf.helper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.metadata.entity.EntityItem;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.util.CustomizedFormBuilderInfo;

/**
 * 模型数据表实体元数据帮助类
 */
public class EntityMetaHelper {

    /**
     * 按分析模型的维度、度量补齐数据表实体的字段：维度、度量各一个字段，标识为其编码，名称为其名称
     * @param builderInfo 数据表实体的构建信息
     * @param model 分析模型
     */
    public static void constructMetadataList(CustomizedFormBuilderInfo builderInfo, DynamicObject model) {
        List<EntityItem<?>> items = builderInfo.getEntityMeta().getItems();
        for (DynamicObject entry : model.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            addItem(items, dimension, dimensionFieldType(dimension));
        }
        for (DynamicObject entry : model.getDynamicObjectCollection("measure_entry")) {
            addItem(items, entry.getDynamicObject("measure"), "decimal");
        }
    }

    /**
     * 找出实体的弹性域字段：表头及各分录的弹性域字段，只取字段标识本身，不带其所在分录（父级）的前缀
     * @param entityNumber 实体标识
     * @return 弹性域字段标识
     */
    public static Set<String> matchFlexPropertyWithoutParent(String entityNumber) {
        Set<String> flexProperties = new LinkedHashSet<>();
        collectFlexProperties(EntityMetadataCache.getDataEntityType(entityNumber), flexProperties);
        return flexProperties;
    }

    private static void collectFlexProperties(DynamicObjectType type, Set<String> flexProperties) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof FlexProp) {
                flexProperties.add(property.getName());
            } else if (property instanceof EntryProp) {
                collectFlexProperties(((EntryProp) property).getDynamicCollectionItemPropertyType(), flexProperties);
            }
        }
    }

    private static void addItem(List<EntityItem<?>> items, DynamicObject source, String fieldType) {
        String key = source.getString("number");
        if (items.stream().noneMatch(item -> key.equals(item.getKey()))) {
            EntityItem<Object> item = new EntityItem<>();
            item.setKey(key);
            item.setName(new LocaleString(source.getString("name")));
            item.setFieldType(fieldType);
            items.add(item);
        }
    }

    // 维度在数据表中的字段类型：基础资料、辅助资料引用其来源，日期为日期，其余为文本
    private static String dimensionFieldType(DynamicObject dimension) {
        String type = dimension.getString("dimensiontype");
        if (FAFDimensionTypeEnum.DATABASE.eqScene(type)) {
            return "basedata:" + dimension.getDynamicObject("dimensionsource").getPkValue();
        } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(type)) {
            return "basedata:bos_assistantdata_detail";
        } else if (FAFDimensionTypeEnum.DATE.eq(type)) {
            return "date";
        }
        return "text";
    }
}
