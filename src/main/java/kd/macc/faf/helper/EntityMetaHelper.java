package kd.macc.faf.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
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
