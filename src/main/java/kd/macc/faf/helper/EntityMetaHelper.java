/*
 * Fills a data-table entity's metadata from an analysis model and links its form to that model; it
 * also reads flex fields and referenced base entities from entity metadata. constructMetadataList
 * adds one field for each dimension or measure entry whose lowercased number is not yet a field
 * key, with dimensionItem choosing the field kind. bindModel then stores the model ID as a custom
 * property and places the import-check plugin first, plus the summary plugin second on the detail
 * entity. Existing fields are left as they are, and rerunning replaces the two plugins rather than
 * duplicating them.
 */
package kd.macc.faf.helper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.RefProp;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.CustomizedFormBuilderInfo;

/**
 * 模型数据表实体元数据帮助类
 */
public class EntityMetaHelper {

    /**
     * Key of the root-entity custom property that holds the model ID, so the entity can be traced
     * back to its model.
     */
    private static final String CUSTOM_PROP_MODEL = "analysis_model";
    // 数据表页面的导入插件：动态元数据导入校验插件须为首个插件，其脚本编号为模型ID
    private static final String PLUGIN_IMPORT_CHECK = "kd.macc.faf.system.FAFDynamicMetaImportPlugin";
    // 明细表导入成功后汇总的批量导入插件
    private static final String PLUGIN_IMPORT_SUMMARY = "kd.macc.faf.system.FAFAfterSuccessfulImportDataFormPlugin";

    /**
     * 按分析模型补齐数据表实体的元数据：维度、度量各一个字段，标识为其编码，名称为其名称（已有的字段不变）；
     * 并关联模型：实体自定义属性 analysis_model 为模型ID，页面首个插件为导入校验插件，明细表另有导入后汇总插件
     * @param builderInfo 数据表实体的构建信息
     * @param model 分析模型
     */
    public static void constructMetadataList(CustomizedFormBuilderInfo builderInfo, DynamicObject model) {
        List<EntityItem<?>> items = builderInfo.getEntityMeta().getItems();
        for (DynamicObject entry : model.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            // Matching uses the lowercased number, so a dimension numbered "Cost" is skipped when
            // a field keyed "cost" already exists.
            if (!hasItem(items, dimension)) {
                items.add(init(dimensionItem(dimension, entry.getString("field_number_tag")), dimension));
            }
        }
        for (DynamicObject entry : model.getDynamicObjectCollection("measure_entry")) {
            DynamicObject measure = entry.getDynamicObject("measure");
            if (!hasItem(items, measure)) {
                EntityItem<Object> item = new EntityItem<>();
                // Every measure becomes a decimal field; no precision or scale is set here.
                item.setFieldType("decimal");
                items.add(init(item, measure));
            }
        }
        // Binding runs even when no field was added, so the model link and plugins are refreshed
        // on every call.
        bindModel(builderInfo, model);
    }

    /**
     * 找出实体的弹性域字段：表头及各分录的弹性域字段，只取字段标识本身，不带其所在分录（父级）的前缀
     * @param entityNumber 实体标识
     * @return 弹性域字段标识
     */
    public static Set<String> matchFlexPropertyWithoutParent(String entityNumber) {
        // The set reports a flex field name once, even when the header and an entry declare the
        // same name, and keeps declaration order.
        Set<String> flexProperties = new LinkedHashSet<>();
        collectFlexProperties(EntityMetadataCache.getDataEntityType(entityNumber), flexProperties);
        return flexProperties;
    }

    /**
     * 维度来源实体中分组字段引用的基础资料实体，如期间的期间类型 bd_period_type、科目的科目表 bd_accounttable
     * @param dimensionSource 维度来源实体标识
     * @param typeField 分组字段
     * @return 引用的实体标识；来源或分组字段为空、分组字段不是基础资料时为空
     */
    public static Optional<String> getBaseEntityId(String dimensionSource, String typeField) {
        // Blank arguments return empty, and the source number must pass MetadataDao.checkNumber
        // before its metadata is read from EntityMetadataCache.
        if (StringUtils.isBlank(dimensionSource) || StringUtils.isBlank(typeField) || !MetadataDao.checkNumber(dimensionSource)) {
            return Optional.empty();
        }
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(dimensionSource).getProperty(typeField);
        // A missing property (null) or one that is not BasedataProp gives empty; a BasedataProp
        // with a null base entity ID also gives empty through ofNullable.
        return property instanceof BasedataProp ? Optional.ofNullable(((BasedataProp) property).getBaseEntityId()) : Optional.empty();
    }

    private static void collectFlexProperties(DynamicObjectType type, Set<String> flexProperties) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof FlexProp) {
                flexProperties.add(property.getName());
            } else if (property instanceof EntryProp) {
                // Recursion into each entry's row type collects flex fields of nested entries too,
                // by bare name with no entry prefix.
                collectFlexProperties(((EntryProp) property).getDynamicCollectionItemPropertyType(), flexProperties);
            }
        }
    }

    private static boolean hasItem(List<EntityItem<?>> items, DynamicObject source) {
        // Lowercased here to match the keys that init assigns.
        String key = source.getString("number").toLowerCase();
        return items.stream().anyMatch(item -> key.equals(item.getKey()));
    }

    private static EntityItem<?> init(EntityItem<?> item, DynamicObject source) {
        item.setKey(source.getString("number").toLowerCase());
        item.setName(new LocaleString(source.getString("name")));
        return item;
    }

    // 维度在数据表中的字段：基础资料（含期间）引用其来源，辅助资料引用其类别下的辅助资料，日期为日期，枚举为下拉列表，其余为文本
    private static EntityItem<?> dimensionItem(DynamicObject dimension, String fieldNumberTag) {
        String type = dimension.getString("dimensiontype");
        BasedataField field;
        if (FAFDimensionTypeEnum.DATABASE.eqScene(type)) {
            field = new BasedataField();
            // The referenced base entity is the primary key of the dimension's source, converted
            // to a string.
            String baseEntityId = String.valueOf(dimension.getDynamicObject("dimensionsource").getPkValue());
            field.setBaseEntityId(baseEntityId);
            // The display property is set only when the referenced type is a basedata entity type;
            // otherwise the field keeps its default display.
            MainEntityType baseType = MetadataDao.checkNumber(baseEntityId) ? EntityMetadataCache.getDataEntityType(baseEntityId) : null;
            if (baseType instanceof BasedataEntityType) {
                field.setDisplayProp(((BasedataEntityType) baseType).getNameProperty());
            }
        } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(type)) {
            // AssistantField is assigned to a BasedataField variable, so this branch also reaches
            // the reference-property loop below.
            field = new AssistantField();
            ((AssistantField) field).setAsstTypeId(String.valueOf(dimension.getDynamicObject("assistantsource").getPkValue()));
        } else if (FAFDimensionTypeEnum.DENUMS.eq(type)) {
            // 枚举项在维度的枚举分录中，引用的维度不带分录，须重新加载
            ComboField combo = new ComboField();
            // Enum items are read from a copy of pa_dimension reloaded by primary key, because the
            // referenced dimension object lacks the enum entry.
            for (DynamicObject anEnum : BusinessDataServiceHelper.loadSingleFromCache(dimension.getPkValue(), "pa_dimension")
                    .getDynamicObjectCollection("entryentityenums")) {
                combo.getItems().add(new ComboItem(new LocaleString(anEnum.getString("title")), anEnum.getString("value")));
            }
            // Combo fields return here, so the reference properties in fieldNumberTag are never
            // applied to them.
            return combo;
        } else {
            EntityItem<Object> item = new EntityItem<>();
            // Any type not matched above becomes text, and the date type becomes a date field.
            item.setFieldType(FAFDimensionTypeEnum.DATE.eq(type) ? "date" : "text");
            return item;
        }
        // Only basedata and assistant fields reach this loop: "number,name" adds two RefProps, and
        // a blank tag adds none.
        for (String refProp : StringUtils.isBlank(fieldNumberTag) ? new String[0] : fieldNumberTag.split(",")) {
            field.getRefProps().add(new RefProp(refProp));
        }
        return field;
    }

    private static void bindModel(CustomizedFormBuilderInfo builderInfo, DynamicObject model) {
        Object modelId = model.getPkValue();
        builderInfo.getEntityMeta().getRootEntity().getCustomProperties().put(CUSTOM_PROP_MODEL, modelId);
        List<Plugin> plugins = builderInfo.getFormMeta().getRootAp().getPlugins();
        // Old copies are removed first so that repeated runs keep exactly one of each plugin at a
        // fixed position.
        plugins.removeIf(p -> PLUGIN_IMPORT_CHECK.equals(p.getClassName()) || PLUGIN_IMPORT_SUMMARY.equals(p.getClassName()));
        // The import-check plugin must sit at index 0, with the model ID as its script number.
        plugins.add(0, plugin(PLUGIN_IMPORT_CHECK, modelId));
        String detailEntity = AnalysisModelUtil.buildDetailEntityNumber(model.getString("tablenumber"));
        // Only the entity whose key equals the detail-table number built from the model's
        // tablenumber gets the summary plugin, placed right after the check plugin.
        if (detailEntity.equals(builderInfo.getEntityMeta().getKey())) {
            plugins.add(1, plugin(PLUGIN_IMPORT_SUMMARY, modelId));
        }
    }

    private static Plugin plugin(String className, Object modelId) {
        Plugin plugin = new Plugin();
        plugin.setClassName(className);
        plugin.setScriptNumber(String.valueOf(modelId));
        return plugin;
    }
}
